package com.lannora.base.utils

import android.annotation.SuppressLint
import android.widget.Toast
import com.lannora.base.BaseApp

/**
 * The last shown toast, cancelled before a new one is shown.
 */
private var toast: Toast? = null

@SuppressLint("ShowToast")
fun showToast(msg: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    // Cancelling first makes quick repeated calls replace the visible toast instead of queueing
    // behind it.
    toast?.cancel()
    toast = Toast.makeText(BaseApp.globalContext, msg, duration)
    toast?.show()
}

fun CharSequence.toast(duration: Int = Toast.LENGTH_SHORT) {
    showToast(this, duration)
}
