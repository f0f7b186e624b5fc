/*
 * Hosts a WebFragment and sets up the window from the same Intent extras: bar colors, status-bar
 * icon appearance, an optional title bar built from a parcelable TitleConfig, and edge-to-edge
 * drawing when mergeStatusBar is set. Title bar click handlers are not carried in the Intent. They
 * are looked up by key in the shared titleClickListener map, so a caller must register them there
 * before starting the activity. An insets listener turns the system bars and keyboard into margins
 * on the root view.
 */
package com.lannora.base.web

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.lannora.base.R
import com.lannora.base.databinding.WebActivityBinding
import com.lannora.base.ui.BaseBindActivity
import com.lannora.base.web.config.TitleConfig
import com.lannora.base.web.config.titleClickListener

class WebActivity : BaseBindActivity<WebActivityBinding>() {

    override fun getLayoutId(): Int {
        return R.layout.web_activity
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // The fragment is added only on a fresh start. After recreation the FragmentManager
        // restores the tagged "WebFragment" itself, and replacing it again would discard that
        // restored instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, WebFragment().apply {
                    // The fragment gets the activity's whole extras bundle as its arguments, which
                    // is null if the Intent carries no extras.
                    arguments = intent.extras
                }, "WebFragment")
                .commitAllowingStateLoss()
        }
        // A missing extra gives opaque white.
        window.navigationBarColor = intent.getIntExtra("navigationBarColor", Color.WHITE)
        window.statusBarColor = intent.getIntExtra("statusBarColor", Color.WHITE)
        // Setting isAppearanceLightStatusBars to true gives a light-appearance status bar with
        // dark icons; when the extra is absent, false is used.
        WindowCompat.getInsetsController(window, window.decorView)
            ?.isAppearanceLightStatusBars = intent.getBooleanExtra("windowLightStatusBar", false)
        // A missing titleConfig extra reaches setTitleConfig as null and hides the title bar.
        setTitleConfig(intent.getParcelableExtra("titleConfig"))
        val mergeStatusBar = intent.getBooleanExtra("mergeStatusBar", false)
        if (mergeStatusBar) {
            // With decor fitting turned off, content draws behind the bars, and only the insets
            // listener below keeps it clear of them.
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
        // System bars and IME become margins; when merged, the title bar takes the status bar height as top padding
        ViewCompat.setOnApplyWindowInsetsListener(dataBinding.root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val imeBars = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The cast requires the root's parent to supply MarginLayoutParams; any other type
            // throws ClassCastException.
            val lps = v.layoutParams as ViewGroup.MarginLayoutParams
            lps.leftMargin = systemBars.left
            // The keyboard inset already holds the navigation bar, so the larger of the two keeps
            // content above the keyboard.
            lps.bottomMargin = maxOf(systemBars.bottom, imeBars.bottom)
            lps.rightMargin = systemBars.right
            // Example with a 24px status bar: when not merged, the root gets a 24px top margin.
            // When merged, the top margin is left untouched, and the title bar instead gets 24px
            // top padding so its background fills the area behind the status bar.
            if (!mergeStatusBar)
                lps.topMargin = systemBars.top
            else {
                // A gone title bar gets no padding, so merged content starts at the very top of
                // the screen.
                if (dataBinding.titleBar.visibility != View.GONE) {
                    dataBinding.titleBar.setPadding(
                        dataBinding.titleBar.paddingLeft,
                        systemBars.top,
                        dataBinding.titleBar.paddingRight,
                        dataBinding.titleBar.paddingBottom
                    )
                }
            }
            v.layoutParams = lps
            // Returning CONSUMED keeps child views, including the fragment's views, from applying
            // these insets a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Keeps the window title and the title bar text in step for every later setTitle call.
     */
    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        dataBinding.titleBar.setTitleName(title)
    }

    private fun setTitleConfig(titleConfig: TitleConfig?) {
        if (titleConfig == null) {
            dataBinding.titleBar.visibility = View.GONE
            return
        }
        dataBinding.titleBar.apply {
            setTitleName(titleConfig.titleName)
            setTitleNameTextColor(titleConfig.titleNameColor)
            setBackgroundColor(titleConfig.backgroundColor)
            setDividerVisible(titleConfig.dividerVisible)
            setLeftImg(titleConfig.leftImg)
            // The listeners stay in the shared map for a recreated screen and leave it in
            // onDestroy once the screen finishes. A missing left listener falls back to back
            // navigation.
            val leftImgListener = titleClickListener[titleConfig.leftImgListenerKey]
            if (leftImgListener != null)
                setOnLeftImgClickListener { leftImgListener(this@WebActivity) }
            else
                setOnLeftImgClickListener { onBackPressed() }
            // An empty rightImg, such as the one the JSON parser produces when the key is missing,
            // shows no right image.
            if (!titleConfig.rightImg.isNullOrEmpty())
                setRightImg(titleConfig.rightImg!!)
            setRightImgEndMargin(titleConfig.rightImgEndMargin)
            setLeftImgStartMargin(titleConfig.leftImgStartMargin)
            // The right image has no fallback, so without a registered listener it gets no click
            // handler here.
            val rightImgListener = titleClickListener[titleConfig.rightImgListenerKey]
            if (rightImgListener != null)
                setOnRightImgClickListener { rightImgListener(this@WebActivity) }
        }
    }

    override fun onDestroy() {
        // The config is read again from the Intent because the activity keeps no field for it; a
        // null key passed to HashMap.remove simply removes nothing.
        if (isFinishing) intent.getParcelableExtra<TitleConfig>("titleConfig")?.run {
            titleClickListener.remove(leftImgListenerKey)
            titleClickListener.remove(rightImgListenerKey)
        }
        super.onDestroy()
    }
}
