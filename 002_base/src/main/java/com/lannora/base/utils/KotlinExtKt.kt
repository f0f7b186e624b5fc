@file:JvmName("KotlinExtKt")

package com.lannora.base.utils

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import com.lannora.base.BaseApp
import com.google.gson.Gson

/** 点击防抖：500ms 内的重复点击会被忽略 */
fun View.click(listener: (View) -> Unit) {
    setOnClickListener(object : View.OnClickListener {
        // Kept per listener, so each view has its own 500 ms window.
        private var lastClickTime = 0L

        override fun onClick(view: View) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 500L) return
            lastClickTime = SystemClock.elapsedRealtime()
            listener(view)
        }
    })
}

/** 启动 T 对应的页面，block 用于配置 Intent */
inline fun <reified T> Context.jump(block: (Intent) -> Unit = { _ -> }) {
    // Reified T lets T::class.java name the target class at the call site.
    val intent = Intent(this, T::class.java)
    block(intent)
    startActivity(intent)
}

fun Any?.toJSONString(): String = Gson().toJson(this)

/**
 * Malformed JSON is logged under tag "JSON" and gives null instead of throwing.
 */
inline fun <reified T> String.toJavaObj(): T? = try {
    Gson().fromJson(this, T::class.java)
} catch (e: Exception) {
    e.e("JSON")
    null
}

val Number.dp: Int
    get() = ScreenUtil.dip2px(BaseApp.instance, toFloat())

val Number.sp: Int
    get() = ScreenUtil.sp2px(BaseApp.instance, toFloat())
