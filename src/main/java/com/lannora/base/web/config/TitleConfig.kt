/*
 * Describes WebActivity's title bar as a parcelable value, and builds one from a JSON string. The
 * data class defaults are already final values, while the JSON route parses color strings into
 * ints and passes margins through ScreenUtil.dip2px. Click handlers travel only as string keys
 * into titleClickListener, so the parcel holds nothing but plain values.
 */
package com.lannora.base.web.config

import android.app.Activity
import android.graphics.Color
import android.os.Parcelable
import androidx.annotation.ColorInt
import com.lannora.base.BaseApp
import com.lannora.base.R
import com.lannora.base.utils.ScreenUtil
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class TitleConfig(
    @ColorInt var backgroundColor: Int = Color.WHITE,
    var titleName: String = "",
    @ColorInt var titleNameColor: Int = Color.BLACK,
    var dividerVisible: Int = 0,
    var leftImg: String = R.drawable.ic_baseline_arrow_back_ios_new_24.toString(),
    var leftImgStartMargin: Int = 0,
    var leftImgListenerKey: String? = null,
    var rightImg: String? = null,
    var rightImgEndMargin: Int = 0,
    var rightImgListenerKey: String? = null
) : Parcelable

/**
 * Process-wide and unsynchronized. WebActivity removes a screen's entries when that screen
 * finishes, so one key serves one screen.
 */
val titleClickListener = HashMap<String, Function1<Activity, Unit>>()

/**
 * Input that is not a JSON object throws JSONException, and a bad color string throws
 * IllegalArgumentException from Color.parseColor. "{}" returns null, which hides the title bar.
 * Example: {"titleName":"A","leftImgStartMargin":8} gives a white background, black title,
 * dip2px(8) start margin and empty listener keys.
 */
val String.titleConfig: TitleConfig?
    get() {
        val json = JSONObject(this)
        if (json.length() == 0) return null
        val backgroundColor = json.optString("backgroundColor", "#FFFFFF")
        val titleName = json.optString("titleName", "")
        val titleNameColor = json.optString("titleNameColor", "#000000")
        val dividerVisible = json.optInt("dividerVisible", 0)
        val leftImg = json.optString("leftImg", R.drawable.ic_baseline_arrow_back_ios_new_24.toString())
        // Missing keys here become empty strings rather than the data class's null defaults.
        val leftImgListenerKey = json.optString("leftImgListenerKey", "")
        val leftImgStartMargin = json.optInt("leftImgStartMargin", 0)
        val rightImg = json.optString("rightImg", "")
        val rightImgListenerKey = json.optString("rightImgListenerKey", "")
        val rightImgEndMargin = json.optInt("rightImgEndMargin", 0)
        return TitleConfig(
            backgroundColor = Color.parseColor(backgroundColor),
            titleName = titleName,
            titleNameColor = Color.parseColor(titleNameColor),
            dividerVisible = dividerVisible,
            leftImg = leftImg,
            leftImgStartMargin = ScreenUtil.dip2px(BaseApp.globalContext, leftImgStartMargin),
            leftImgListenerKey = leftImgListenerKey,
            rightImg = rightImg,
            rightImgEndMargin = ScreenUtil.dip2px(BaseApp.globalContext, rightImgEndMargin),
            rightImgListenerKey = rightImgListenerKey
        )
    }
