/*
 * Holds a page URL with mutable title and system bar settings, defaulting to white bars.
 */
package com.lannora.base.web.config

import android.graphics.Color
import androidx.annotation.ColorInt

class WebAppConfig(val url: String) {
    /**
     * Nullable, and starts as a default TitleConfig instance.
     */
    var titleConfig: TitleConfig? = TitleConfig()

    @ColorInt
    var statusBarColor: Int = Color.WHITE

    @ColorInt
    var navigationBarColor: Int = Color.WHITE

    //是否使用亮色系状态栏
    var windowLightStatusBar = true

    //网页内容延伸到状态栏底部
    var mergeStatusBar = false
}
