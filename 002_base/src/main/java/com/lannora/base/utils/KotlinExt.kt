package com.lannora.base.utils

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import com.lannora.base.BaseApp
import com.google.gson.Gson

fun View.click(listener: (View) -> Unit) {
    setOnClickListener(object : View.OnClickListener {
        // The timestamp lives in this listener, so each view throttles separately.
        private var lastClickTime: Long = 0
        override fun onClick(view: View) {
            // Ignore clicks arriving within 500 ms of the previous one
            if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
                return
            }
            lastClickTime = SystemClock.elapsedRealtime()
            listener.invoke(view)
        }
    })
}

inline fun <reified T> Context.jump(noinline block: Intent.() -> Unit = {}) {
    val intent = Intent(this, T::class.java)
    // block runs before startActivity, so extras it adds reach the started activity.
    block(intent)
    startActivity(intent)
}

fun Any?.toJSONString(): String = Gson().toJson(this)

inline fun <reified T> String.toJavaObj(): T? {
    // Any parse exception is logged under tag JSON and yields null.
    return try {
        Gson().fromJson(this, T::class.java)
    } catch (ex: Exception) {
        ex.e("JSON")
        null
    }
}

val Number.dp
    get() = ScreenUtil.dip2px(BaseApp.globalContext, toFloat())

val Number.sp
    get() = ScreenUtil.sp2px(BaseApp.globalContext, toFloat())
