package com.lannora.base.model

import android.os.Parcelable
import com.lannora.base.BaseApp
import kotlinx.parcelize.Parcelize

/**
 * 版本信息实体
 * @property versionName String 版本名称
 * @property versionCode Int 版本号
 * @property newVersionDesc String 版本描述
 * @property miniVersionCode Int 最低版本号
 * @property downloadUrl String 版本下载地址
 */

@Parcelize
data class VersionInfo(
    val versionName: String,
    val versionCode: Int,
    val newVersionDesc: String,
    val miniVersionCode: Int,
    val downloadUrl: String
) : Parcelable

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
