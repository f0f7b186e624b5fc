/*
 * Checks small helpers under Robolectric: throttled clicks, activity jumps, JSON round trips, dp
 * and sp, margin updates, digests, RSA, zipping, window bar queries, logging and package info.
 * Each test builds its own views or files. windowBars alone changes static Robolectric state, and
 * it clears that state in a finally block so later tests start from the default.
 */
package com.lannora.base.utils

import android.app.Activity
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.FrameLayout
import com.lannora.base.web.WebActivity
import com.lannora.base.web.config.TitleConfig
import java.io.File
import java.io.FileOutputStream
import java.security.KeyPairGenerator
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun clickDropsRepeatsWithin500ms() {
        // Index 0 counts the infix click on a, and index 1 counts the binding adapter's handler on
        // b.
        val counts = IntArray(2)
        val a = View(app)
        a click { counts[0]++ }
        val b = View(app)
        ViewBindingAdapter.setOnClick(b) { counts[1]++ }
        // The clock moves 1 s before the first clicks, which count. At 499 ms later both repeats
        // are dropped, and at 501 ms both count, so the window is 500 ms for either way of setting
        // a listener.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        for (v in listOf(a, b)) v.performClick()
        ShadowSystemClock.advanceBy(Duration.ofMillis(499))
        for (v in listOf(a, b)) v.performClick()
        assertEquals(listOf(1, 1), counts.toList())
        ShadowSystemClock.advanceBy(Duration.ofMillis(2))
        for (v in listOf(a, b)) v.performClick()
        assertEquals(listOf(2, 2), counts.toList())
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun jumpJsonDpAndMargins() {
        // xxhdpi has density 3, so 10.dp and 10.sp below both give 30 px at the default font
        // scale.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // jump builds an intent for the type argument and runs the block on it, so the extra
        // reaches the started intent.
        activity.jump<WebActivity> { putExtra("k", "v") }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component!!.className)
        assertEquals("v", started.getStringExtra("k"))

        val config = TitleConfig(titleName = "Home", rightImg = "x")
        assertEquals(config, config.toJSONString().toJavaObj<TitleConfig>())
        assertEquals(config.toJSONString(), config.json)
        // Truncated JSON yields null instead of throwing.
        assertNull("{\"titleName\":".toJavaObj<TitleConfig>())

        assertEquals(30, 10.dp)
        assertEquals(30, 10.sp)

        val view = View(app)
        FrameLayout(app).addView(view, MarginLayoutParams(1, 1).apply { setMargins(1, 2, 3, 4) })
        // Only the named sides change, and end lands in rightMargin in a left-to-right layout,
        // giving 1, 20, 30, 4.
        view.updateMargin(top = 20, end = 30)
        val lp = view.layoutParams as MarginLayoutParams
        assertEquals(listOf(1, 20, 30, 4), listOf(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin))
    }

    @Test
    fun digestsAndRsa() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".md5)
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", "abc".sha1)
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", "abc".sha256)

        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        val pub = RSAUtil.getPublicKey(Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
        val pri = RSAUtil.getPrivateKey(Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP))
        val text = "长文本 long text ".repeat(12)
        // The text is made longer than 117 bytes (128 − 11, the most a 1024-bit key carries in one
        // PKCS#1 v1.5 block), so the round trip covers input that does not fit in one block.
        assertTrue(text.toByteArray().size > 117)
        assertEquals(text, RSAUtil.decrypt(RSAUtil.encrypt(text, pub)!!, pri))
    }

    @Test
    fun zipUnzipAndDelete() {
        val src = File(app.cacheDir, "src").apply { mkdirs() }
        File(src, "a.txt").writeText("A")
        File(src, "b.txt").writeText("B")
        // This folder is empty, and the listing below shows that unzip produces only the two
        // files.
        File(src, "sub").mkdirs()
        val zip = File(app.cacheDir, "out.zip")
        ZipUtil.zipByFolder(src.path, zip.path)
        val dst = File(app.cacheDir, "dst/in").apply { mkdirs() }
        ZipUtil.unzip(zip.path, dst.path)
        assertEquals(listOf("a.txt" to "A", "b.txt" to "B"), dst.listFiles()!!.sorted().map { it.name to it.readText() })

        // The first entry of this archive climbs out of the target with "../".
        val evil = File(app.cacheDir, "evil.zip")
        ZipOutputStream(FileOutputStream(evil)).use { out ->
            for (name in listOf("../evil.txt", "ok.txt")) { out.putNextEntry(ZipEntry(name)); out.write(1); out.closeEntry() }
        }
        ZipUtil.unzip(evil.path, dst.path)
        // The climbing entry is not written beside dst, yet ok.txt still is, so unzip skips that
        // entry instead of failing.
        assertFalse(File(dst.parentFile, "evil.txt").exists())
        assertTrue(File(dst, "ok.txt").exists())

        // deleteFile removes dst together with the nested in folder and its files.
        deleteFile(File(app.cacheDir, "dst"))
        assertFalse(File(app.cacheDir, "dst").exists())
    }

    @Test
    fun windowBars() {
        // Robolectric's SystemUi (package-private, not reset between tests) shows no bars unless told.
        val ui = Class.forName("org.robolectric.shadows.SystemUi")
        fun field(name: String) = ui.getDeclaredField(name).apply { isAccessible = true }.get(null)
        try {
            // Sets the default display to a standard status bar and three-button navigation, so
            // both bars exist.
            ui.declaredMethods.first { it.name == "setBehavior" }.apply { isAccessible = true }
                .invoke(ui.getMethod("systemUiForDefaultDisplay").apply { isAccessible = true }.invoke(null), field("STANDARD_STATUS_BAR"), field("THREE_BUTTON_NAVIGATION"))
            val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
            val decor = window.decorView
            val state = { listOf(getStatusBarHeight(window), getNavigationBarHeight(decor), statusBarIsVisible(decor), navigationBarIsVisible(decor), imeIsVisible(decor)) }
            assertEquals(listOf(24, 48, true, true, false), state())
            hideStatusBar(decor); hideNavigationBar(decor); ShadowLooper.idleMainLooper()
            // Heights stay 24 and 48 while the bars are hidden, so they are read apart from
            // whether a bar shows.
            assertEquals(listOf(24, 48, false, false, false), state())
            showStatusBar(decor); ShadowLooper.idleMainLooper()
            // Showing the status bar leaves the navigation bar hidden.
            assertEquals(listOf(24, 48, true, false, false), state())
        } finally {
            (field("systemUis") as MutableMap<*, *>).clear()
        }
    }

    @Test
    fun logsAndAppInfo() {
        LogUtils.v("T", "v")
        "d".d("T"); "i".i("T"); "w".w("T"); "e".e("T")
        // A throwable logs at error level with its class name and message. An object used as the
        // tag logs under its class's simple name, as the last log assert shows.
        IllegalStateException("boom").e("T")
        "tagged".e(this)
        val logs = ShadowLog.getLogsForTag("T")
        assertEquals(listOf(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ERROR), logs.map { it.type })
        assertTrue(logs.last().msg.contains("IllegalStateException: boom"))
        assertEquals("tagged", ShadowLog.getLogsForTag("UtilitiesTest").single().msg)

        assertEquals(app.packageName, packageInfo().packageName)
        // Version and permission values come from the application's own package info.
        assertEquals(1L, getVersionCode())
        assertEquals("1.0", getVersionName())
        assertEquals(6, getDeclarePermissions().size)
        assertTrue("android.permission.CAMERA" in getDeclarePermissions())
    }
}
