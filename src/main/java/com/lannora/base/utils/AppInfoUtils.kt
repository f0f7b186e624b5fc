/*
 * Reads the app's package record from the package manager through the shared application context,
 * then takes the version code, version name and requested permissions from it. Each helper fetches
 * the record again, so nothing is cached.
 */
package com.lannora.base.utils

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.lannora.base.BaseApp

/**
 * 获取包信息
 */
fun packageInfo(packageName:String = BaseApp.globalContext.packageName, flag:Int = 0): PackageInfo =
    BaseApp.globalContext.packageManager.getPackageInfo(packageName, flag)

/**
 * 获取App的VersionCode
 */
fun getVersionCode(): Long {
    // On API 28 and above the long version code is read; older releases widen the int code to
    // Long.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo().longVersionCode else packageInfo().versionCode.toLong()
}

/**
 * 获取App的VersionName
 */
fun getVersionName(): String = packageInfo().versionName ?: ""

/**
 * 获取 app 所声明的权限
 */
fun getDeclarePermissions(): Array<String> = packageInfo(flag = PackageManager.GET_PERMISSIONS).requestedPermissions ?: emptyArray()
