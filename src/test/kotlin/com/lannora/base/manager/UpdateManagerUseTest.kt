/*
 * Drives UpdateManager end to end against a local MockWebServer. It covers the pruning of the apks
 * folder at startup, a failed first download, a retry from the notification and progress through
 * downloadState. It also checks the notification text for each state and the install intent on the
 * final tap. States arrive as pairs of progress and file: -1 on failure, rising values while
 * downloading, and 100 on completion.
 */
package com.lannora.base.manager

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.lannora.base.BaseApp
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * UpdateManager starts once per process: the differing instrumentedPackages give this class a
 * sandbox of its own, like a new process, so UpdateManager starts with its one test's application.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = UpdateManagerUseTest.OldApksApp::class, instrumentedPackages = ["com.lannora.base.manager"])
class UpdateManagerUseTest {
    /**
     * The files are created before super.onCreate, so they already exist when UpdateManager starts
     * with the app.
     */
    class OldApksApp : BaseApp() {
        override fun onCreate() {
            val dir = File(getExternalFilesDir(null), "apks").apply { mkdirs() }
            for (name in listOf("2.temp", "1.apk", "a.apk", "2.apk")) File(dir, name).writeText("")
            super.onCreate()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Looked up by UpdateManager's fixed id, so each call returns the single update notification
     * in its latest state.
     */
    private fun note() = nm.getNotification(UpdateManager.NOTIFICATION_ID)

    /**
     * Downloads finish on other threads and post back, so this pumps the main looper until the
     * condition holds or ten seconds pass. The final assertion fails the test on a timeout.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) ShadowLooper.idleMainLooper().also { Thread.sleep(5) }
        assertTrue(done())
    }

    /**
     * Sends the notification's content intent the way a user tap would, then drains the looper so
     * the resulting work starts.
     */
    private fun tap() {
        note().contentIntent.send()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun startsDownloadsNotifiesAndInstalls() {
        // At start, temp files and apks not above the installed versionCode 1 go.
        val dir = File(app.getExternalFilesDir(null), "apks")
        idleUntil { dir.list()!!.toList() == listOf("2.apk") }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val body = ByteArray(600_000) { it.toByte() }
        // Port 0 picks a free port. The 500 response is queued first, so the first download fails.
        val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody(Buffer().write(body)))
        // Each state with the notification text shown when the state arrives.
        val states = mutableListOf<Pair<Float, String?>>()
        var file: File? = null
        // Main.immediate runs the collector inline, so note() reads the notification as it stood
        // when that state arrived.
        val job = CoroutineScope(Dispatchers.Main.immediate).launch {
            UpdateManager.downloadState.collect {
                states += it.first to note()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
                file = it.second
                // Asking for a download while one is running starts nothing new. The request count
                // of 2 and the saved 7.apk below show this.
                if (it.first > 0f && it.first < 100f) UpdateManager.downloadApk(8 to server.url("/8.apk").toString())
            }
        }
        ShadowLooper.idleMainLooper()
        UpdateManager.downloadForBackground = true
        UpdateManager.downloadApk(7 to server.url("/7.apk").toString())
        // This second request, made right after the first, is not fetched either: only the
        // version-7 download reaches the server.
        UpdateManager.downloadApk(8 to server.url("/8.apk").toString())
        idleUntil { states.isNotEmpty() }
        assertEquals(listOf(-1f to "下载失败，点击重试"), states)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        tap()
        idleUntil { states.last().first == 100f }
        // Drops the failure state at the head and the completion state at the end, leaving only
        // progress states. Each progress state shows its value as the notification text, so a
        // state of 42.5 shows "42.5%". The values never go down.
        val progress = states.drop(1).dropLast(1)
        assertEquals("${progress[0].first}%", progress[0].second)
        assertEquals(progress.map { it.first }.sorted(), progress.map { it.first })
        assertTrue(progress.last().first < 100f)
        assertEquals("下载完成，点击安装", states.last().second)
        assertEquals(File(app.getExternalFilesDir(null), "apks/7.apk"), file)
        assertArrayEquals(body, file!!.readBytes())
        // The finished apk is stored under its version code beside the surviving 2.apk, and no
        // temp file remains.
        assertEquals(listOf("2.apk", "7.apk"), dir.list()!!.sorted())
        assertEquals(2, server.requestCount)
        // A tap after completion starts the installer: a VIEW intent on a FileProvider content
        // uri, with the apk mime type and read permission granted.
        tap()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("content://com.lannora.base.fileprovider/apks/7.apk", started.data.toString())
        assertEquals("application/vnd.android.package-archive", started.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        job.cancel()
        server.shutdown()
        // Reset so the flag does not carry over into later runs.
        UpdateManager.downloadForBackground = false
    }
}
