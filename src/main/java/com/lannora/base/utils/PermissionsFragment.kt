/*
 * Asks for runtime permissions through a view-less fragment and hands the caller a map from each
 * permission to whether it is granted. The easyPermission helpers create a fresh instance and call
 * requestPermissions, which stores the request, parks the callback in the shared ref map under a
 * new key and adds the fragment; onCreate then reports, shows a rationale dialog or launches the
 * system request. Denials the system no longer asks about can lead to the app's settings screen,
 * after which grants are read again. Request fields and the waiting flag are saved so a rebuilt
 * fragment carries on, and the fragment removes itself after reporting.
 */
package com.lannora.base.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.lannora.base.model.PermissionConfig

class PermissionsFragment : Fragment(){

    private lateinit var config: PermissionConfig
    private lateinit var permissions: Array<String>
    /**
     * When true, a denial the system will no longer prompt for leads to the settings dialog
     * instead of an immediate report.
     */
    private var deniedPermissionsGoSettingRequest = false
    /**
     * Links this instance to its callback in ref; it is saved so a rebuilt fragment still finds
     * that entry.
     */
    private lateinit var key: String
    // A permission or settings screen is open; its result reaches a recreated fragment too.
    private var waiting = false

    private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()){ result ->
        waiting = false
        // Keeps only the refused names, e.g. {CAMERA=true, RECORD_AUDIO=false} gives
        // [RECORD_AUDIO].
        val deniedPermissions = result.filter { !it.value }.map { it.key }.toTypedArray()
        // With nothing denied, any() is false and the result is reported as is.
        if (deniedPermissionsGoSettingRequest && permissionPermanentlyDenied(deniedPermissions)) goSystemSetting()
        else handlerResult(result)
    }
    /**
     * The settings screen returns no grant data, so the states are read again.
     */
    private val settingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
        waiting = false
        handlerUserAction()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedInstanceState?.let {
            // These values are always written in onSaveInstanceState, so they are present whenever
            // a saved state exists.
            key = it.getString("key")!!
            config = it.getParcelable("config")!!
            permissions = it.getStringArray("permissions")!!
            deniedPermissionsGoSettingRequest = it.getBoolean("goSetting")
            waiting = it.getBoolean("waiting")
        }
        // A rebuilt instance whose screen is still open waits for its result; one whose dialog was
        // dismissed with the old screen asks again.
        if (!::permissions.isInitialized || waiting) return

        // When all are already granted, they are reported as all true without showing any dialog.
        if (hasPermissions(permissions)) handlerResult(permissions.associateWith { true })
        else{
            // The rationale dialog appears if any permission needs one; its cancel button reports
            // the current grant states instead of asking.
            if (shouldShowRequestPermissionRationale(permissions)){
                AlertDialog.Builder(requireContext())
                    .setTitle(config.rationaleAlertTitleAndMsg.title)
                    .setMessage(config.rationaleAlertTitleAndMsg.msg)
                    .setPositiveButton(config.rationaleAlertButton.confirm) { _, _ -> waiting = true; launcher.launch(permissions) }
                    .setNegativeButton(config.rationaleAlertButton.cancel){_, _ -> handlerUserAction()}
                    .setCancelable(false)
                    .show()
            }else{
                waiting = true
                launcher.launch(permissions)
            }
        }
    }

    private fun shouldShowRequestPermissionRationale(permissions: Array<out String>): Boolean{
        return permissions.any { shouldShowRequestPermissionRationale(it) }
    }
    /**
     * A denied permission whose rationale is no longer offered counts as blocked; one such
     * permission is enough.
     */
    private fun permissionPermanentlyDenied(deniedPermissions: Array<String>): Boolean{
        return deniedPermissions.any {
            !shouldShowRequestPermissionRationale(it)
        }
    }
    private fun goSystemSetting(){
        AlertDialog.Builder(requireContext())
            .setTitle(config.goSettingAlertTitleAndMsg.title)
            .setMessage(config.goSettingAlertTitleAndMsg.msg)
            .setPositiveButton(config.goSettingButton.confirm) { _, _ ->
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", requireContext().packageName, null)
                    waiting = true
                    settingLauncher.launch(this)
                }
            }
            .setNegativeButton(config.goSettingButton.cancel){_, _ -> handlerUserAction()}
            .setCancelable(false)
            .show()
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("key", key)
        outState.putParcelable("config", config)
        outState.putStringArray("permissions", permissions)
        outState.putBoolean("goSetting", deniedPermissionsGoSettingRequest)
        outState.putBoolean("waiting", waiting)
    }
    private fun handlerUserAction(){
        // Reads each requested permission's present state; used after a cancel or a return from
        // settings.
        handlerResult(permissions.associateWith { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED })
    }
    private fun handlerResult(result: Map<String, Boolean>){
        // remove makes each callback fire at most once; a null callback or a missing key skips the
        // call, yet the fragment is still removed.
        ref.remove(key)?.invoke(result)
        removeThis()
    }
    private fun removeThis(){
        // Looks in the parent fragment's child manager first, as easyPermission on a Fragment adds
        // it there, and otherwise in the activity's manager.
        val fm = parentFragment?.childFragmentManager ?: activity?.supportFragmentManager
        fm?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }
    fun requestPermissions(fragmentManager: FragmentManager, permissions: Array<String>, deniedPermissionsGoSettingRequest: Boolean = false, permissionConfig: PermissionConfig = PermissionConfig(), callback: ((Map<String, Boolean>) -> Unit)? = null){
        // Must run before the fragment is added, since onCreate reads these fields; the key comes
        // from the elapsed-time clock in nanoseconds.
        this.permissions = permissions
        this.deniedPermissionsGoSettingRequest = deniedPermissionsGoSettingRequest
        key = SystemClock.elapsedRealtimeNanos().toString()
        ref[key] = callback
        config = permissionConfig
        // commitAllowingStateLoss lets the add go through even after the host saved its state; the
        // commit runs later, so onCreate follows this call.
        fragmentManager.beginTransaction().add(this, TAG).commitAllowingStateLoss()
    }
    companion object {
        // Result callbacks, keyed by the request key of each fragment
        private val ref = hashMapOf<String, ((Map<String, Boolean>) -> Unit)?>()
        private const val TAG = "PermissionsFragment"
    }
}

fun Fragment.easyPermission(permissions: Array<String>, deniedPermissionsGoSettingRequest: Boolean = false, permissionConfig: PermissionConfig = PermissionConfig(), callback: ((Map<String, Boolean>) -> Unit)? = null){
    PermissionsFragment().requestPermissions(childFragmentManager, permissions, deniedPermissionsGoSettingRequest, permissionConfig, callback)
}
fun FragmentActivity.easyPermission(permissions: Array<String>, deniedPermissionsGoSettingRequest: Boolean = false, permissionConfig: PermissionConfig = PermissionConfig(), callback: ((Map<String, Boolean>) -> Unit)? = null){
    PermissionsFragment().requestPermissions(supportFragmentManager, permissions, deniedPermissionsGoSettingRequest, permissionConfig, callback)
}
fun Fragment.hasPermissions(permissions: Array<String>): Boolean{
    return this.requireContext().hasPermissions(permissions)
}
fun Context.hasPermissions(permissions: Array<String>): Boolean{
    // An empty array yields true.
    return permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
}
