/*
 * Drives the bridge a page uses to call native code. WebManager.openWebApp starts WebActivity, the
 * object the WebView exposes as native is fetched from its shadow, and tests call its invokeSync
 * and invoke as page script would. invokeSync returns its answer as a string, while invoke answers
 * later by evaluating a Native.onCallback script on the WebView, which async() waits for and
 * decodes into a state and Base64 data. The cases cover module dispatch, APIs registered at run
 * time, window control, the base API, file caching against a mock HTTP server, and opening zipped
 * mini apps.
 */
package com.lannora.base.web

import android.util.Base64
import android.util.Log
import androidx.fragment.app.Fragment
import com.lannora.base.cache.CacheManager
import com.lannora.base.web.config.MiniAppConfig
import com.lannora.base.web.config.TitleConfig
import com.lannora.base.web.config.WebAppConfig
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity
import com.luck.picture.lib.utils.DoubleUtils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This opens once per test, on first use. openWebApp starts an intent on the application, and
     * feeding that intent to buildActivity gives WebActivity the config's extras.
     */
    private val controller by lazy {
        WebManager.openWebApp(app, WebAppConfig("https://example.com/"))
        Robolectric.buildActivity(WebActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }
    private val fragment by lazy {
        controller.get().supportFragmentManager.findFragmentByTag("WebFragment") as WebFragment
    }
    // what the page calls as window.native
    private val native by lazy { shadowOf(fragment.webView).getJavascriptInterface("native") as WebFragment }

    /**
     * WebManager's API registrations outlive the test instance, so echo is removed even when a
     * test fails midway.
     */
    @After
    fun tearDown() = WebManager.removeApi("echo")

    /**
     * Idles after the call so toasts, logs and started activities are in place before the asserts.
     */
    private fun sync(module: String, method: String, params: String = "") =
        native.invokeSync(module, method, params).also { ShadowLooper.idleMainLooper() }

    /**
     * The id is raised inside the regex before invoke reads it, so each call waits only for the
     * script carrying its own id.
     */
    private var id = 0

    // Calls the page's invoke and decodes the answer the way the bridge script's Native.onCallback does.
    private fun async(module: String, method: String, params: String = ""): Pair<String, String> {
        // Matches the whole evaluated script for this id and captures its single-quoted JSON
        // argument.
        val call = Regex("^javascript:Native\\.onCallback\\('ID:_${++id}','(.*)'\\)$")
        native.invoke(module, method, params, "ID:_$id")
        var answer: MatchResult? = null
        // Polls up to 3000 times at 10 ms apart, about 30 s in all, idling the looper each round
        // so a posted script gets evaluated.
        for (i in 0 until 3000) {
            ShadowLooper.idleMainLooper()
            answer = call.find(shadowOf(fragment.webView).lastEvaluatedJavascript ?: "")
            if (answer != null) break
            Thread.sleep(10)
        }
        // This fails with a null-pointer error if no answer came in time. The data field is Base64
        // of UTF-8 text, and state reads success or fail.
        val c = JSONObject(answer!!.groupValues[1])
        return c.getString("state") to String(Base64.decode(c.getString("data"), Base64.DEFAULT), Charsets.UTF_8)
    }

    @Test
    fun bridgeDispatchesAndAnswers() {
        assertEquals("""{"versionCode":1,"versionName":"1.0"}""", sync("appInfoApi", "getVersionInfo"))
        // An unknown module gives the same message in sync and async calls, the async one with
        // state fail.
        assertEquals("not moduleName:x", sync("x", "m"))
        assertEquals("fail" to "not moduleName:x", async("x", "m"))
        // A known module with an unknown method answers no override.
        assertEquals("no override", sync("appInfoApi", "nope"))
        WebManager.registerApi("echo", object : BaseWebExtApi {
            override fun invoke(fragment: Fragment, method: String, params: String, callback: ICallback) =
                callback.onSuccess(params)
        })
        // Quotes, a newline, a backslash and non-ASCII text must survive the trip through the
        // callback script unchanged.
        val text = "it's \"ok\"\n\\ é 中文"
        assertEquals("success" to text, async("echo", "say", text))
        WebManager.removeApi("echo")
        assertEquals("not moduleName:echo", sync("echo", "say"))
    }

    @Test
    fun controlApi() {
        // Without a url, nothing is started.
        sync("controlApi", "openNewWindow", "{}")
        assertNull(shadowOf(app).nextStartedActivity)
        // With a url, a new WebActivity gets the url, the status bar colour and the title config
        // as extras.
        sync("controlApi", "openNewWindow",
            """{"url":"https://example.com/b","statusBarColor":-16777216,"titleConfig":{"titleName":"B"}}""")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        assertEquals("https://example.com/b", intent.getStringExtra("url"))
        assertEquals(-16777216, intent.getIntExtra("statusBarColor", 0))
        assertEquals("B", intent.getParcelableExtra<TitleConfig>("titleConfig")!!.titleName)
        // Two history entries give goBack and goForward somewhere to go, and each is asserted to
        // run once.
        shadowOf(fragment.webView).pushEntryToHistory("https://example.com/a")
        shadowOf(fragment.webView).pushEntryToHistory("https://example.com/b")
        sync("controlApi", "goBack")
        sync("controlApi", "goForward")
        assertEquals(1, shadowOf(fragment.webView).goBackInvocations)
        assertEquals(1, shadowOf(fragment.webView).goForwardInvocations)
        sync("controlApi", "closeWindow")
        assertTrue(controller.get().isFinishing)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun baseApi() {
        sync("baseApi", "showToast", """{"content":"hi"}""")
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
        // The page's level 2 is logged as Log.DEBUG, so its levels are not Android's own values
        // (Log.VERBOSE is 2).
        sync("baseApi", "printLog", """{"tag":"PAGE","log":"hello","level":2}""")
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("PAGE").last().type)
        // 48 px at xhdpi
        assertEquals("24", sync("baseApi", "getStatusBarHeight"))
        // A missing paths field and an empty list get different messages.
        assertEquals("paths 参数不能为 null", sync("baseApi", "previewMedia", "{}"))
        assertEquals("paths 参数不能为空", sync("baseApi", "previewMedia", """{"paths":[]}"""))
        val paths = """"paths":[{"path":"/sdcard/a.jpg"}]"""
        // currentPosition 1 points past the only path, so the call is refused with a message about
        // it.
        assertTrue(sync("baseApi", "previewMedia", "{$paths,\"currentPosition\":1}").startsWith("currentPosition"))
        // PictureSelector drops a second open within 600 ms of its last one, by a static clock mark.
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // A valid call answers an empty string and opens PictureSelector's activity.
        assertEquals("", sync("baseApi", "previewMedia", "{$paths}"))
        assertEquals(PictureSelectorTransparentActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun saveCacheFile() {
        val server = MockWebServer()
        // The body is sent one byte per chunk and the connection drops inside it, so the first
        // download fails.
        server.enqueue(MockResponse().setChunkedBody("hello", 1).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        server.enqueue(MockResponse().setBody("hello"))
        server.enqueue(MockResponse().setResponseCode(404))
        server.start()
        val url = server.url("/f.txt").toString()
        val file = File(app.cacheDir, "f.txt")
        val uri = "file://" + file.absolutePath
        val save = """{"fileUrl":"$url","fileName":"f.txt"}"""
        // a broken download leaves no file, so the next call fetches it again
        assertEquals("fail", async("baseApi", "saveCacheFile", save).first)
        // The second call downloads in full and answers the file URI.
        assertEquals("success" to uri, async("baseApi", "saveCacheFile", save))
        assertEquals("hello", file.readText())
        // The third call is served from the saved file, so requestCount stays at 2.
        assertEquals("success" to uri, async("baseApi", "saveCacheFile", save))
        assertEquals(2, server.requestCount)
        assertEquals("fail", async("baseApi", "saveCacheFile", """{"fileUrl":"$url"}""").first)
        // An ftp URL and a fileName containing ../ are each refused with their own message.
        assertEquals("fail" to "fileUrl无效", async("baseApi", "saveCacheFile", """{"fileUrl":"ftp://x/f"}"""))
        assertEquals("fail" to "fileName无效", async("baseApi", "saveCacheFile", """{"fileUrl":"$url","fileName":"../f"}"""))
        server.shutdown()
    }

    @Test
    fun openMiniApp() {
        val activity = controller.get()
        val results = mutableListOf<Pair<Boolean, Exception?>>()
        // Waits up to about 30 s for the result callback, idling the looper each round.
        fun open(config: MiniAppConfig) {
            WebManager.openMiniApp(activity, config) { results.add(it) }
            for (i in 0 until 3000) {
                ShadowLooper.idleMainLooper()
                if (results.isNotEmpty()) break
                Thread.sleep(10)
            }
        }
        val zip = File(app.cacheDir, "app.zip")
        // The package has a root index.html and a nested js/app.js, to check that subfolders are
        // extracted.
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("index.html"))
            it.write("<html/>".toByteArray())
            it.putNextEntry(ZipEntry("js/app.js"))
            it.write("1".toByteArray())
        }
        // Clears earlier starts so the next started activity is the mini app's.
        shadowOf(app).clearNextStartedActivities()
        open(MiniAppConfig("demo", zip))
        assertEquals(true to null, results.removeAt(0))
        assertEquals("<html/>", File(app.cacheDir, "demo/index.html").readText())
        assertEquals("1", File(app.cacheDir, "demo/js/app.js").readText())
        assertTrue(CacheManager.getBoolean("demo_unzip", false))
        val index = "file://" + File(app.cacheDir, "demo/index.html").absolutePath
        assertEquals(index, shadowOf(app).nextStartedActivity.getStringExtra("url"))
        // Opening again with no zip reuses the folder already unzipped under the same name.
        open(MiniAppConfig("demo"))
        assertEquals(true to null, results.removeAt(0))
        assertEquals(index, shadowOf(app).nextStartedActivity.getStringExtra("url"))

        open(MiniAppConfig(""))
        assertFalse(results.removeAt(0).first)
        open(MiniAppConfig("none"))
        assertFalse(results.removeAt(0).first)
        // Overwrites app.zip so the next open gets a file that is not a zip.
        zip.writeText("not a zip")
        open(MiniAppConfig("bad", zip))
        assertFalse(results.removeAt(0).first)
        // With true as the default, reading false proves the failed unzip stored the flag as
        // false.
        assertFalse(CacheManager.getBoolean("bad_unzip", true))
        // None of the three failures started an activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
