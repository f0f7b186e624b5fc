/*
 * Checks the toast helpers and the permission and activity-result helpers under Robolectric,
 * driving each flow by hand. A test makes a request, idles the main looper so queued dialogs and
 * requests run, then fakes the system's reply with answer() or presses a dialog button with
 * click(). Every permission callback appends its map of permission to granted flag to got, so its
 * last entry is the latest answer and its size shows how many answers have come.
 */
package com.lannora.base.utils

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.hjq.toast.ToastUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionResultToastTest {
    private val app = RuntimeEnvironment.getApplication()
    private val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val got = mutableListOf<Map<String, Boolean>>()
    private val both = arrayOf(CAMERA, RECORD_AUDIO)
    private val EXTRA = "android.content.pm.extra.REQUEST_PERMISSIONS"

    /**
     * Replies to the newest permission request made on to: the names and request code come from
     * its shadow, and grants give one result per name in the same order (0 granted, -1 denied).
     * The intent goes out with result code -1 (RESULT_OK) under the permissions key, and idling
     * then lets the callback run.
     */
    private fun answer(vararg grants: Int, to: Activity = act) {
        val req = shadowOf(to).lastRequestedPermission
        val data = Intent().putExtra("${EXTRA}_NAMES", req.requestedPermissions).putExtra("${EXTRA}_RESULTS", grants)
        shadowOf(to).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, -1, data)
        idleMainLooper()
    }

    private fun click(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idleMainLooper()
    }

    @Test
    fun toasts() {
        showToast("a")
        val first = ShadowToast.getLatestToast()
        "b".toast(Toast.LENGTH_LONG)
        assertTrue(shadowOf(first).isCancelled)
        assertEquals("b", ShadowToast.getTextOfLatestToast())
        // A "$||$1" suffix is cut from the text and sets duration 1 (Toast.LENGTH_LONG).
        ToastUtils.show("Saved$||$1")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.getLatestToast().duration)
        // With "12" after the marker, the text is shown whole and the duration still reads 1.
        ToastUtils.show("x$||$12")
        assertEquals("x$||$12", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun permissionsOnActivity() {
        shadowOf(app).grantPermissions(CAMERA)
        act.easyPermission(arrayOf(CAMERA)) { got += it }
        idleMainLooper()
        assertEquals(mapOf(CAMERA to true), got.last())
        // The permission is already granted, so the callback came with no request to the system.
        assertNull(shadowOf(act).lastRequestedPermission)
        assertFalse(act.hasPermissions(both))
        act.easyPermission(both) { got += it }
        idleMainLooper()
        answer(0, -1)
        assertEquals(mapOf(CAMERA to true, RECORD_AUDIO to false), got.last())
        // Rationale: confirm asks, cancel answers the current state.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true)
        act.easyPermission(both) { got += it }
        idleMainLooper()
        click(BUTTON_NEGATIVE)
        // A size of 3 proves cancel answered exactly once.
        assertEquals(3, got.size)
        assertEquals(mapOf(CAMERA to true, RECORD_AUDIO to false), got.last())
        act.easyPermission(both) { got += it }
        idleMainLooper()
        click(BUTTON_POSITIVE)
        answer(0, 0)
        assertEquals(mapOf(CAMERA to true, RECORD_AUDIO to true), got.last())
        // Permanently denied: the settings dialog opens the app's settings page.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, false)
        // With true as the second argument, a denial without rationale leads on to the settings
        // dialog.
        act.easyPermission(both, true) { got += it }
        idleMainLooper()
        answer(0, -1)
        // The count is still 4 because the denial is held back while the settings dialog is up, so
        // the callback has not run again.
        assertEquals(4, got.size)
        click(BUTTON_POSITIVE)
        val settings = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // The permission is granted before the settings page returns. The CANCELED result still
        // yields true, so the answer comes from rechecking the permissions, not from the result
        // code.
        shadowOf(act).receiveResult(settings, Activity.RESULT_CANCELED, null)
        idleMainLooper()
        assertEquals(mapOf(CAMERA to true, RECORD_AUDIO to true), got.last())
        assertTrue(act.hasPermissions(both))
    }

    @Test
    fun permissionsSurviveRecreation() {
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        // Reads the static ref map that holds pending callbacks, so the end of the test can check
        // that none is left behind.
        val callbacks = PermissionsFragment::class.java.getDeclaredField("ref").apply { isAccessible = true }.get(null) as Map<*, *>
        val held = callbacks.size
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        screen.get().easyPermission(arrayOf(CAMERA), true) { got += it }
        idleMainLooper()
        // The rationale dialog shows again, then the settings page answers the recreated screen.
        screen.recreate()
        idleMainLooper()
        // Rationale is turned off before confirming, so the coming denial counts as permanent and
        // the settings dialog follows.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, false)
        click(BUTTON_POSITIVE)
        // The request now belongs to the recreated activity, so the reply must go to screen.get(),
        // not to the first instance.
        answer(-1, to = screen.get())
        click(BUTTON_POSITIVE)
        val settings = shadowOf(screen.get()).nextStartedActivityForResult
        screen.recreate()
        shadowOf(app).grantPermissions(CAMERA)
        // A null who delivers this as a plain activity result, matched by request code, to the
        // screen that was recreated after the settings page opened.
        shadowOf(screen.get()).internalCallDispatchActivityResult(null, settings.requestCode, Activity.RESULT_CANCELED, null)
        idleMainLooper()
        // The callback given on the first screen ran exactly once and saw the grant.
        assertEquals(mapOf(CAMERA to true), got.single())
        assertEquals(held, callbacks.size)
    }

    @Test
    fun permissionsAndResultsOnFragment() {
        val f = Fragment()
        act.supportFragmentManager.beginTransaction().add(f, "f").commitNow()
        f.easyPermission(both) { got += it }
        idleMainLooper()
        answer(-1, 0)
        assertEquals(mapOf(CAMERA to false, RECORD_AUDIO to true), got.single())
        val results = mutableListOf<ActivityResult>()
        // Code 7 starts from the fragment and 8 from the activity. Both launches are read from the
        // activity's shadow, and each result echoes the action so it can be matched to its start.
        for (code in listOf(7, 8)) {
            if (code == 7) f.startActivityForCallback(Intent("pick")) { results += it }
            else act.startActivityForCallback(Intent("take")) { results += it }
            idleMainLooper()
            val started = shadowOf(act).nextStartedActivityForResult.intent
            shadowOf(act).receiveResult(started, code, Intent().putExtra("a", started.action))
            idleMainLooper()
        }
        assertEquals(listOf(7 to "pick", 8 to "take"), results.map { it.resultCode to it.data!!.getStringExtra("a") })
        // No helper fragment stays behind: f has no children and the activity holds only f.
        assertTrue(act.supportFragmentManager.fragments.single().childFragmentManager.fragments.isEmpty())
        assertEquals(listOf(f), act.supportFragmentManager.fragments)
    }
}
