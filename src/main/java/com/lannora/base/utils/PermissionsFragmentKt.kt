@file:JvmName("PermissionsFragmentKt")

package com.lannora.base.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lannora.base.model.PermissionConfig

/**
 * Every permission asked for appears in the callback map with its grant state.
 */
fun Fragment.easyPermission(permissions: Array<String>, deniedPermissionsGoSettingRequest: Boolean = false, permissionConfig: PermissionConfig = PermissionConfig(), callback: ((Map<String, Boolean>) -> Unit)? = null){
    PermissionsFragment().requestPermissions(childFragmentManager, permissions, deniedPermissionsGoSettingRequest, permissionConfig, callback)
}
fun FragmentActivity.easyPermission(permissions: Array<String>, deniedPermissionsGoSettingRequest: Boolean = false, permissionConfig: PermissionConfig = PermissionConfig(), callback: ((Map<String, Boolean>) -> Unit)? = null){
    PermissionsFragment().requestPermissions(supportFragmentManager, permissions, deniedPermissionsGoSettingRequest, permissionConfig, callback)
}
/**
 * Throws when this fragment is not attached to a context.
 */
fun Fragment.hasPermissions(permissions: Array<String>): Boolean{
    return this.requireContext().hasPermissions(permissions)
}
/**
 * An empty array gives true, since all holds for no elements.
 */
fun Context.hasPermissions(permissions: Array<String>): Boolean{
    return permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
}
