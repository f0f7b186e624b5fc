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

class WebActivity : BaseBindActivity<WebActivityBinding>() {

    override fun getLayoutId(): Int {
        return R.layout.web_activity
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // After recreation the fragment manager restores the existing fragment, so adding one here
        // would duplicate it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, WebFragment().apply {
                    // The fragment receives every intent extra as its arguments.
                    arguments = intent.extras
                }, "WebFragment")
                .commitAllowingStateLoss()
        }
        window.navigationBarColor = intent.getIntExtra("navigationBarColor", Color.WHITE)
        window.statusBarColor = intent.getIntExtra("statusBarColor", Color.WHITE)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = intent.getBooleanExtra("windowLightStatusBar", false)
        }
        // Content now draws behind the system bars. The insets listener below adds the margins
        // back.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        (intent.getParcelableExtra<TitleConfig>("titleConfig")).apply {
            // Without a titleConfig extra, the title bar is hidden.
            if (this==null) {
                dataBinding.titleBar.visibility =View.GONE
            }else{
                dataBinding.titleBar.onBack ={
                    onBackPressed()
                }
                dataBinding.titleBar.setTitleName(titleName)
                dataBinding.titleBar.setLeftImg(leftImg)
            }
        }

        val mergeStatusBar = intent.getBooleanExtra("mergeStatusBar", false)
        ViewCompat.setOnApplyWindowInsetsListener(dataBinding.root) { v, insets ->
            val systemInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
            )
            // Assumes the root's layout params are MarginLayoutParams.
            v.layoutParams =
                (v.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    leftMargin = systemInsets.left
                    bottomMargin = systemInsets.bottom
                    rightMargin = systemInsets.right
                    // With mergeStatusBar, the top margin stays unchanged so content extends under
                    // the status bar.
                    if (!mergeStatusBar) {
                        topMargin = systemInsets.top
                    }
                }
            // Consumed here, so child views don't apply the same insets again.
            WindowInsetsCompat.CONSUMED
        }

    }

    /**
     * Keeps the title bar text in step with the Activity title.
     */
    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        dataBinding.titleBar.setTitleName(title)
    }

}
