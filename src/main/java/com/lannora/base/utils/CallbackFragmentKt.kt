@file:JvmName("CallbackFragmentKt")

package com.lannora.base.utils

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

fun FragmentActivity.startActivityForCallback(intent: Intent, callback: (ActivityResult) -> Unit) {
    CallbackFragment().apply {
        startActivityForCallback(supportFragmentManager, intent, callback)
    }
}

/**
 * Uses this fragment's childFragmentManager, so the helper fragment lives under this fragment.
 */
fun Fragment.startActivityForCallback(intent: Intent, callback: (ActivityResult) -> Unit) {
    CallbackFragment().apply {
        startActivityForCallback(this@startActivityForCallback.childFragmentManager, intent, callback)
    }
}
