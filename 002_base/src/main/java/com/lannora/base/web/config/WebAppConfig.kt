package com.lannora.base.web.config

import android.graphics.Color
import androidx.annotation.ColorInt

class WebAppConfig(
    val url: String
) {
    /**
     * May be null; the defaults are white bars with a light status bar.
     */
    var titleConfig: TitleConfig? = TitleConfig()
    @ColorInt var statusBarColor = Color.WHITE
    @ColorInt var navigationBarColor = Color.WHITE
    var windowLightStatusBar = true
    var mergeStatusBar = false

}
