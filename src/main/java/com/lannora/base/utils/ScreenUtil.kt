/*
 * Converts between dp, sp and px using the current display metrics, and reads the screen width and
 * the status bar height.
 */
package com.lannora.base.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.TypedValue
import com.lannora.base.BaseApp

object ScreenUtil {
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 18dp at density 2.75 is 49.5 and
     * becomes 50.
     */
    @JvmStatic
    fun dip2px(context: Context, dpValue: Float): Int =
        (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.resources.displayMetrics) + 0.5f).toInt()

    @JvmStatic
    fun dip2px(context: Context, dpValue: Int): Int = dip2px(context, dpValue.toFloat())

    @JvmStatic
    fun sp2px(context: Context, spValue: Float): Int =
        (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, context.resources.displayMetrics) + 0.5f).toInt()

    /**
     * A null context falls back to BaseApp.globalContext; 100px at density 3 gives 33.8, which
     * truncates to 33.
     */
    @JvmStatic
    fun px2dp(context: Context?, pxValue: Int): Int =
        (pxValue / (context ?: BaseApp.globalContext).resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /**
     * In px: the attached window's status bar inset, else the platform's status_bar_height.
     */
    @SuppressLint("InternalInsetResource", "DiscouragedApi")
    @JvmStatic
    fun getStatusBarHeight(activity: Activity?): Int {
        // A null activity or window yields 0 here, so the resource lookup below is used.
        val inset = activity?.window?.let { getStatusBarHeight(it) } ?: 0
        if (inset > 0) return inset
        val resources = (activity ?: BaseApp.globalContext).resources
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        // A missing dimen gives id 0, and the method then returns 0.
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
