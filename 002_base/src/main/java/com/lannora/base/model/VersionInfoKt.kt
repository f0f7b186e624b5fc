package com.lannora.base.model

import com.lannora.base.BaseApp

/**
 * Forced only when the installed versionCode is strictly below miniVersionCode; an equal value
 * passes.
 */
fun VersionInfo.isForce(
        versionCode: Int = BaseApp.instance.packageManager.getPackageInfo(BaseApp.instance.packageName, 0).versionCode
): Boolean = versionCode < this.miniVersionCode

fun VersionInfo.needUpdate(
        versionCode: Int = BaseApp.instance.packageManager.getPackageInfo(BaseApp.instance.packageName, 0).versionCode
): Boolean = versionCode < this.versionCode
