/*
 * Extension helpers for Android views and contexts: a throttled click listener, typed activity
 * launching, Gson JSON conversion, dp/sp sizing through ScreenUtil, partial margin updates and an
 * http(s) URL pattern.
 */
package com.lannora.base.utils

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Px
import com.lannora.base.BaseApp
import com.google.gson.Gson

/**
 * 带有防止快速点击的 click 事件
 */
infix fun View.click(listener: (view: View) -> Unit) {
    setOnClickListener(object : View.OnClickListener{
        // Each call to click makes its own listener, so every registration keeps a separate
        // timestamp; starting at 0 lets a first tap through.
        private var lastClickTime: Long = 0
        override fun onClick(view: View) {
            // A tap within 500 ms of the last accepted one is dropped. For example, after a tap
            // accepted at 10000, a tap at 10400 is ignored and one at 10500 runs.
            if (SystemClock.elapsedRealtime() - lastClickTime < 500)
                return
            lastClickTime = SystemClock.elapsedRealtime()
            listener(view)
        }
    })
}
//-----------------------------------------------------------------------//

inline fun <reified T> Context.jump(block: Intent.() -> Unit = {}){
    val intent = Intent(this, T::class.java)
    // The block configures the intent, such as extras or flags, before the activity starts.
    intent.block()
    startActivity(intent)
}

//-----------------------------------------------------------------------//
/**
 * 扩展方法 json 数据转换
 */
fun Any?.toJSONString(): String = Gson().toJson(this)
/**
 * Same conversion as toJSONString, written as a property; a null receiver gives the text null.
 */
val Any?.json: String get() = Gson().toJson(this)

/**
 * Any parse exception is logged under the JSON tag and turned into null, so bad input never throws
 * from here.
 */
inline fun <reified T: Any?> String?.toJavaObj(): T? {
    var javaObj: T?
    try {
        val gson = Gson()
        javaObj = gson.fromJson(this, T::class.java)
    } catch (ex: Exception) {
        ex.e("JSON")
        javaObj = null
    }
    return javaObj
}
//-----------------------------------------------------------------------//

val Number.dp: Int
    get() = ScreenUtil.dip2px(BaseApp.globalContext, this.toFloat())

val Number.sp: Int get() = ScreenUtil.sp2px(BaseApp.globalContext,this.toFloat())
//-----------------------------------------------------------------------//

fun View.updateMargin(
    @Px
    start: Int = Int.MIN_VALUE,
    @Px
    top: Int = Int.MIN_VALUE,
    @Px
    end: Int = Int.MIN_VALUE,
    @Px
    bottom: Int = Int.MIN_VALUE
) {
    (layoutParams as ViewGroup.MarginLayoutParams).run {
        // Int.MIN_VALUE marks a side as not given, so only the passed sides change. Start and end
        // go to the left and right margins whatever the layout direction. The cast above throws if
        // the params lack margins.
        if(start != Int.MIN_VALUE) leftMargin = start
        if(top != Int.MIN_VALUE) topMargin = top
        if(end != Int.MIN_VALUE) rightMargin = end
        if(bottom != Int.MIN_VALUE) bottomMargin = bottom
        // Assigning the params back makes the view apply the new margins.
        layoutParams = this
    }
}
//-----------------------------------------------------------------------//

/**
 * An http or https URL.
 */
val urlRegex = "^https?://[^\\s/?#]+[^\\s]*$".toRegex(RegexOption.IGNORE_CASE)
