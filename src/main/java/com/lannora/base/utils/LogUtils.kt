/*
 * Forwards a tag and message to android.util.Log at five levels, and adds String and Throwable
 * extensions that log the receiver itself, a Throwable as its full stack trace.
 */
package com.lannora.base.utils

import android.util.Log

object LogUtils {
    @JvmStatic
    fun v(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}

fun String.v(tag: String) = LogUtils.v(tag, this)
fun String.d(tag: String) = LogUtils.d(tag, this)
fun String.i(tag: String) = LogUtils.i(tag, this)
fun String.w(tag: String) = LogUtils.w(tag, this)
fun String.e(tag: String) = LogUtils.e(tag, this)
/**
 * A non-String argument is turned into a tag by its simple class name, so inside class Foo,
 * "x".e(this) logs under tag Foo.
 */
fun String.e(any: Any) = LogUtils.e(any.javaClass.simpleName, this)

fun Throwable.e(any: Any) = Log.getStackTraceString(this).e(any)
fun Throwable.e(any: String) = Log.getStackTraceString(this).e(any)
