/*
 * Lets web content steer its host screen: go back or forward in page history, open another web
 * window, or close the activity. Each action runs inside fragment.launch, and the history calls
 * locate their WebView by a depth-first search of the fragment's view tree.
 */
package com.lannora.base.web.ext

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.lannora.base.launch
import com.lannora.base.web.BaseWebExtApi
import com.lannora.base.web.WebManager
import com.lannora.base.web.config.titleConfig
import com.lannora.base.web.config.WebAppConfig
import org.json.JSONObject

class ControlApi: BaseWebExtApi {
    /**
     * 页面返回
     */
    fun goBack(fragment: Fragment, params: String) {
        fragment.launch {
            // Does nothing if the fragment has no view yet or its tree holds no WebView.
            fragment.findWebView()?.goBack()
        }
    }

    /**
     * 页面前进
     */
    fun goForward(fragment: Fragment, params: String) {
        fragment.launch {
            fragment.findWebView()?.goForward()
        }
    }

    /**
     * 打开新的窗口
     */
    fun openNewWindow(fragment: Fragment, params: String) {
        fragment.launch {
            JSONObject(params).run {
                // getString throws when url is absent, so no window opens; every other key falls
                // back to the config's own default.
                val url = getString("url")
                WebManager.openWebApp(
                    fragment.requireContext(),
                    WebAppConfig(url).apply {
                        statusBarColor = optInt("statusBarColor", statusBarColor)
                        navigationBarColor = optInt("navigationBarColor", navigationBarColor)
                        windowLightStatusBar = optBoolean("windowLightStatusBar", windowLightStatusBar)
                        mergeStatusBar = optBoolean("mergeStatusBar", mergeStatusBar)
                        // Cleared first, so a request without titleConfig opens a window with no
                        // title config.
                        titleConfig = null
                        optJSONObject("titleConfig")?.also {
                            titleConfig = it.toString().titleConfig
                        }
                    })
            }
        }
    }

    /**
     * 关闭窗口
     */
    fun closeWindow(fragment: Fragment, params: String) {
        fragment.launch {
            // Ends the whole activity, not just this fragment.
            fragment.requireActivity().finish()
        }
    }

    /**
     * 在页面视图树中查找 WebView
     */
    private fun Fragment.findWebView(): WebView? = view?.let { findWebView(it) }

    private fun findWebView(view: View): WebView? {
        if (view is WebView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                // Stops at the first match in child order, so with several WebViews the earliest
                // found wins.
                findWebView(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }
}
