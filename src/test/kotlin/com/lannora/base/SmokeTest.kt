/*
 * Boots the real application under Robolectric and opens a web app titled "Home" through
 * WebManager. It then builds WebActivity from the intent that call started and checks two things:
 * the fragment loaded the url, and the title bar shows the title.
 */
package com.lannora.base

import android.widget.TextView
import com.lannora.base.view.TitleBar
import com.lannora.base.web.WebActivity
import com.lannora.base.web.WebFragment
import com.lannora.base.web.WebManager
import com.lannora.base.web.config.TitleConfig
import com.lannora.base.web.config.WebAppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun bootsAndOpensWebApp() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is BaseApp)
        val url = "https://example.com/index.html"
        WebManager.openWebApp(app, WebAppConfig(url).apply { titleConfig = TitleConfig(titleName = "Home") })
        // openWebApp only starts an activity. The test takes that intent from the shadow
        // application and drives WebActivity through its lifecycle by hand.
        val intent = shadowOf(app).nextStartedActivity
        val controller = Robolectric.buildActivity(WebActivity::class.java, intent).create().start()
        ShadowLooper.idleMainLooper()
        val activity = controller.get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("WebFragment") as WebFragment
        // Before resume, when the fragment asks the page for onResume(), the url is the last load.
        assertEquals(url, shadowOf(fragment.webView).lastLoadedUrl)
        controller.resume()
        // The title text is read as the TitleBar's first child once the activity has resumed.
        val title = activity.findViewById<TitleBar>(R.id.titleBar)!!.getChildAt(0) as TextView
        assertEquals("Home", title.text.toString())
    }
}
