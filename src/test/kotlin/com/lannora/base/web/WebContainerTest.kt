/*
 * Checks WebActivity as its user meets it: how a WebAppConfig styles the title bar and window,
 * title and back handling, the error page, which links leave the WebView, and how the chrome
 * client handles location, file and media requests. It also checks a TitleBar built from XML
 * attributes. open() starts the activity through WebManager.openWebApp and keeps its controller so
 * a test can recreate it, and later() runs before button presses so throttled clicks are not
 * dropped. tearDown empties WebManager's static page lists so entries added in one test don't
 * reach the next.
 */
package com.lannora.base.web

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.WindowCompat
import com.lannora.base.R
import com.lannora.base.view.TitleBar
import com.lannora.base.web.config.TitleConfig
import com.lannora.base.web.config.WebAppConfig
import com.lannora.base.web.config.titleClickListener
import com.lannora.base.web.config.titleConfig
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.utils.DoubleUtils
import org.json.JSONException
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebContainerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The page is on a subdomain of example.com, so the pattern *.example.com in errorPageAndLinks
     * matches it.
     */
    private val url = "https://m.example.com/index.html"

    @After
    fun tearDown() {
        WebManager.blacklistJumpIntentPage.clear()
        WebManager.gpsWhitelistPage.clear()
    }

    /**
     * Each open() call sets this, so after a second open it refers to the newer activity.
     */
    private lateinit var controller: ActivityController<WebActivity>

    private fun open(config: WebAppConfig = WebAppConfig(url)): WebActivity {
        WebManager.openWebApp(app, config)
        // The started intent carries the config to the activity. Only create and start run here,
        // and idling then lets the fragment load the URL.
        controller = Robolectric.buildActivity(WebActivity::class.java, shadowOf(app).nextStartedActivity).create().start()
        ShadowLooper.idleMainLooper()
        // before resume, which asks the page for javascript:onResume()
        assertEquals(config.url, shadowOf(controller.get().fragment.webView).lastLoadedUrl)
        // Resume and visible finish the lifecycle and attach the window, which the click, back and
        // inset checks need.
        return controller.resume().visible().get()
    }

    private val WebActivity.fragment get() = supportFragmentManager.findFragmentByTag("WebFragment") as WebFragment
    private val WebActivity.bar get() = v(R.id.titleBar) as TitleBar
    private fun WebActivity.v(id: Int) = findViewById<View>(id)!!

    // the title bar's throttled clicks and PictureSelector's double-open guard go by this clock
    private fun later() {
        // setLong works on null because lastClickTime is static. Zeroing it and then moving the
        // clock 1 s clears both guards.
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    }

    /**
     * Reads which resource id the ImageView's drawable was created from.
     */
    private fun resOf(view: View) = shadowOf((view as ImageView).drawable).createdFromResId

    @Test
    fun openWebAppAppliesConfig() {
        val clicked = mutableListOf<String>()
        // Handlers are found by the keys named in the title config. The left one receives the
        // activity, as the recorded class name shows.
        titleClickListener["L"] = { clicked.add("L:" + it.javaClass.simpleName) }
        titleClickListener["R"] = { clicked.add("R") }
        open(WebAppConfig(url).apply {
            statusBarColor = Color.GREEN
            navigationBarColor = Color.YELLOW
            windowLightStatusBar = true
            // By position, the arguments give a red bar background and the title Home in blue. The
            // divider is GONE, the left image is given by resource name with a start margin of 7
            // and key L, and the right image by a numeric id string with an end margin of 9 and
            // key R.
            titleConfig = TitleConfig(Color.RED, "Home", Color.BLUE, View.GONE, "R.drawable.ic_launcher", 7, "L",
                R.drawable.ic_launcher.toString(), 9, "R")
        })
        // a recreated screen keeps the title bar's listeners
        val activity = controller.recreate().get()
        assertFalse(activity.fragment.webView.settings.allowUniversalAccessFromFileURLs)
        val bar = activity.bar
        // Children by index are 0 title, 1 left image, 2 right image and 3 divider.
        val title = bar.getChildAt(0) as TextView
        assertEquals("Home", title.text.toString())
        assertEquals(Color.BLUE, title.currentTextColor)
        assertEquals(Color.RED, (bar.background as ColorDrawable).color)
        assertEquals(View.GONE, bar.getChildAt(3).visibility)
        assertEquals(R.drawable.ic_launcher, resOf(bar.getChildAt(1)))
        assertEquals(7, (bar.getChildAt(1).layoutParams as ViewGroup.MarginLayoutParams).marginStart)
        assertEquals(R.drawable.ic_launcher, resOf(bar.getChildAt(2)))
        assertEquals(View.VISIBLE, bar.getChildAt(2).visibility)
        assertEquals(9, (bar.getChildAt(2).layoutParams as ViewGroup.MarginLayoutParams).marginEnd)
        later()
        bar.getChildAt(1).performClick()
        bar.getChildAt(2).performClick()
        assertEquals(listOf("L:WebActivity", "R"), clicked)
        assertEquals(Color.GREEN, activity.window.statusBarColor)
        assertEquals(Color.YELLOW, activity.window.navigationBarColor)
        // windowLightStatusBar turns on the light status bar appearance through the insets
        // controller.
        assertTrue(WindowCompat.getInsetsController(activity.window, activity.window.decorView)!!.isAppearanceLightStatusBars)

        val web = activity.fragment.webView
        // A title from the page replaces the configured one.
        shadowOf(web).webChromeClient!!.onReceivedTitle(web, "Page")
        assertEquals("Page", title.text.toString())
        // Back goes back in the WebView while it can, and finishes the activity only when it
        // cannot.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun titleConfigDefaultsAndJson() {
        val activity = open()
        later()
        // With the default config, the left button finishes the screen.
        activity.bar.getChildAt(1).performClick()
        assertTrue(activity.isFinishing)
        // A null title config hides the bar, and this newer open replaces controller.
        assertEquals(View.GONE, open(WebAppConfig(url).apply { titleConfig = null }).bar.visibility)

        // Colours may come as hex strings. Absent fields fall back to a white background and to
        // the back-arrow drawable's id as a string.
        val config = """{"titleName":"T","titleNameColor":"#FF0000","leftImgStartMargin":4}""".titleConfig!!
        assertEquals("T", config.titleName)
        assertEquals(Color.RED, config.titleNameColor)
        assertEquals(Color.WHITE, config.backgroundColor)
        assertEquals(4, config.leftImgStartMargin)
        assertEquals(R.drawable.ic_baseline_arrow_back_ios_new_24.toString(), config.leftImg)
        // An empty object yields no config, while malformed JSON throws JSONException instead of
        // giving null.
        assertNull("{}".titleConfig)
        assertTrue(runCatching { "{".titleConfig }.exceptionOrNull() is JSONException)
    }

    @Test
    fun errorPageAndLinks() {
        val activity = open()
        val web = activity.fragment.webView
        val client = shadowOf(web).webViewClient
        // Builds a main-frame GET request with a gesture for the given link, as the client would
        // receive it.
        val request = { link: String ->
            object : WebResourceRequest {
                override fun getUrl() = Uri.parse(link)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = mapOf<String, String>()
            }
        }
        // A main-frame error shows the error page, with the fixed message and the error's
        // description on a second line.
        client.onReceivedError(web, request(url), object : WebResourceError() {
            override fun getErrorCode() = -6
            override fun getDescription() = "refused"
        })
        assertEquals(View.VISIBLE, activity.v(R.id.errorPage).visibility)
        assertEquals("网络好像出了点问题哦~\nrefused", (activity.v(R.id.alert) as TextView).text.toString())
        later()
        // Reload loads the page's URL again, and close finishes the activity.
        activity.v(R.id.reload).performClick()
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        activity.v(R.id.close).performClick()
        assertTrue(activity.isFinishing)

        val tel = Intent(Intent.ACTION_VIEW, Uri.parse("tel:123"))
        val dialer = ComponentName("dialer", "Dial")
        // Registers a dialer activity that handles tel: links, so the intent resolves.
        shadowOf(app.packageManager).addActivityIfNotPresent(dialer)
        shadowOf(app.packageManager).addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("tel")
        })
        // Makes url the WebView's current entry. The blacklist below must match this page, since
        // the tel: link itself does not match *.example.com.
        shadowOf(web).pushEntryToHistory(url)
        // Drops earlier starts so the next check sees only the dialer intent.
        shadowOf(app).clearNextStartedActivities()
        // An https link stays in the WebView, while tel: is handled outside it and opens the
        // dialer.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.com/b")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:123")))
        assertEquals(tel.data, shadowOf(app).nextStartedActivity.data)
        WebManager.blacklistJumpIntentPage.add("*.example.com")
        // On a blacklisted page the tel: link is still consumed, but nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:123")))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun chromeClientRequests() {
        val activity = open()
        val web = activity.fragment.webView
        val chrome = shadowOf(web).webChromeClient!!
        val allowed = mutableListOf<Pair<String, Boolean>>()
        WebManager.gpsWhitelistPage.add("maps.example.com")
        // the page hears the user's answer to the location permissions
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example.com") { o, allow, _ -> allowed.add(o to allow) }
        ShadowLooper.idleMainLooper()
        // No answer yet, because the location permissions are requested first.
        assertTrue(allowed.isEmpty())
        val where = shadowOf(activity).lastRequestedPermission
        val extra = "android.content.pm.extra.REQUEST_PERMISSIONS"
        // Both location permissions are denied, as two results of -1.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", where.requestCode, -1,
            Intent().putExtra("${extra}_NAMES", where.requestedPermissions).putExtra("${extra}_RESULTS", IntArray(2) { -1 }))
        ShadowLooper.idleMainLooper()
        // After the denial, the whitelisted origin is refused with no dialog.
        assertEquals(listOf("https://maps.example.com" to false), allowed)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // With the permissions granted, an origin outside the whitelist gets no answer until the
        // user presses a button in a dialog.
        chrome.onGeolocationPermissionsShowPrompt("https://other.com") { o, allow, _ -> allowed.add(o to allow) }
        assertEquals(1, allowed.size)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("https://other.com" to true, allowed.last())

        val chosen = mutableListOf<Array<Uri>?>()
        // Opens the chooser for one accept type and idles so the picker is launched.
        val choose = { type: String ->
            chrome.onShowFileChooser(web, ValueCallback { chosen.add(it) }, object : FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf(type)
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(type)
            })
            ShadowLooper.idleMainLooper()
        }
        // A PDF goes to the system picker built by createIntent, and the chosen URI is handed back
        // to the page's callback.
        choose("application/pdf")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val pdf = Uri.parse("content://docs/a.pdf")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(pdf))
        assertEquals(listOf(pdf), chosen.single()!!.toList())
        // The reset lets PictureSelector open, so image types go to its activity instead of the
        // system picker.
        later()
        choose("image/*")
        assertEquals(PictureSelectorSupporterActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        val granted = mutableListOf<String>()
        // Audio and video capture map to RECORD_AUDIO and CAMERA, which are asked of the system.
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(url)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted.addAll(resources) }
            override fun deny() {}
        })
        ShadowLooper.idleMainLooper()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), asked.requestedPermissions.toSet())
        // Granting every asked permission through onRequestPermissionsResult leads to both
        // resources being granted to the page.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        ShadowLooper.idleMainLooper()
        assertEquals(setOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted.toSet())
    }

    @Test
    fun titleBarFromXml() {
        // Sizes are given in px so the values can be asserted without density scaling.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.titleName, "Hello")
            .addAttribute(R.attr.titleNameTextColor, "#FF0000")
            .addAttribute(R.attr.titleNameTextSize, "20px")
            .addAttribute(R.attr.backImgRes, "@drawable/ic_launcher")
            .addAttribute(R.attr.dividerColor, "#00FF00")
            .addAttribute(R.attr.dividerColorHeight, "3px")
            .addAttribute(R.attr.dividerHide, "true")
            .build()
        val bar = TitleBar(app, attrs)
        val title = bar.getChildAt(0) as TextView
        assertEquals("Hello", title.text.toString())
        assertEquals(Color.RED, title.currentTextColor)
        assertEquals(20f, title.textSize)
        assertEquals(R.drawable.ic_launcher, resOf(bar.getChildAt(1)))
        val divider = bar.getChildAt(3)
        assertEquals(Color.GREEN, (divider.background as ColorDrawable).color)
        assertEquals(3, divider.layoutParams.height)
        // dividerHide true hides the divider even though its colour and height are set.
        assertEquals(View.GONE, divider.visibility)
        var backs = 0
        // Clicking the back image calls onBack.
        bar.onBack = { backs++ }
        later()
        bar.getChildAt(1).performClick()
        assertEquals(1, backs)
    }
}
