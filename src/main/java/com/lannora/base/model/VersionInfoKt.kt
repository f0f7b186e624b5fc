package com.lannora.base.model

import com.lannora.base.BaseApp

/**
 * Forced only when the installed versionCode is strictly below miniVersionCode; an equal value
 * passes.
 */
fun VersionInfo.isForce(
        versionCode: Int = BaseApp.globalContext.packageManager.getPackageInfo(BaseApp.globalContext.packageName, 0).versionCode
): Boolean = versionCode < this.miniVersionCode

fun VersionInfo.needUpdate(
        versionCode: Int = BaseApp.globalContext.packageManager.getPackageInfo(BaseApp.globalContext.packageName, 0).versionCode
): Boolean = versionCode < this.versionCode
