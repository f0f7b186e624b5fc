@file:JvmName("LogUtilsKt")

package com.lannora.base.utils

import android.util.Log

fun String.v(tag: String) = LogUtils.v(tag, this)
fun String.d(tag: String) = LogUtils.d(tag, this)
fun String.i(tag: String) = LogUtils.i(tag, this)
fun String.w(tag: String) = LogUtils.w(tag, this)
fun String.e(tag: String) = LogUtils.e(tag, this)
/**
 * The tag is the given object's simple class name, e.g. passing this.
 */
fun String.e(any: Any) = LogUtils.e(any.javaClass.simpleName, this)

/**
 * Logs the whole stack trace text at error level.
 */
fun Throwable.e(any: Any) = Log.getStackTraceString(this).e(any)
fun Throwable.e(any: String) = Log.getStackTraceString(this).e(any)
