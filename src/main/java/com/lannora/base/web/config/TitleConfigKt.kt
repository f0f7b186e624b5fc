@file:JvmName("TitleConfigKt")

package com.lannora.base.web.config

import android.app.Activity
import android.graphics.Color
import com.lannora.base.BaseApp
import com.lannora.base.R
import com.lannora.base.utils.ScreenUtil
import org.json.JSONObject

/**
 * Process-wide and unsynchronized. WebActivity removes a screen's entries when that screen
 * finishes, so one key serves one screen.
 */
val titleClickListener = HashMap<String, Function1<Activity, Unit>>()

val String.titleConfig: TitleConfig?
    get() {
        val json = JSONObject(this)
        // An empty object "{}" means no title bar. Malformed JSON throws JSONException.
        if (json.length() == 0) return null
        val backgroundColor = json.optString("backgroundColor", "#FFFFFF")
        val titleName = json.optString("titleName", "")
        val titleNameColor = json.optString("titleNameColor", "#000000")
        val dividerVisible = json.optInt("dividerVisible", 0)
        val leftImg = json.optString("leftImg", R.drawable.ic_baseline_arrow_back_ios_new_24.toString())
        // Absent keys become "" rather than null.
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
