/*
 * Lets toast text carry its own duration. Before each toast is created, the pending text is read
 * by reflection from ToastStrategy's private field. A trailing "$||$digit" part is stripped and
 * remembered, and getToastDuration returns that remembered value.
 */
package com.lannora.base.config

import android.app.Application
import android.widget.Toast

import com.hjq.toast.ToastStrategy
import com.hjq.toast.config.IToast

import java.lang.reflect.Field

class MyToastStrategy: ToastStrategy() {
    private var lastDuration: Int = 0
    private val regex = "[0-9]".toRegex()

    override fun createToast(application: Application?): IToast {
        val toast: IToast = super.createToast(application)

        // Text may carry a duration suffix in the form "text$||$duration"
        val mLatestText: Field = ToastStrategy::class.java.getDeclaredField("mLatestText")
        mLatestText.isAccessible = true
        val str = mLatestText.get(this) as CharSequence
        val parts = str.split("$||$")
        // Only a single-digit suffix matches, e.g. "Saved$||$1" shows "Saved" with duration 1.
        // Without a match the text stays as is and the previous duration is kept.
        if (parts.size == 2 && regex.matches(parts[1])) {
            try {
                lastDuration = parts[1].toInt()
                mLatestText.set(this, parts[0])
            } catch (e: Exception) {
                // On failure the duration falls back to long for text over 20 characters, else
                // short.
                lastDuration = if(str.length > 20) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            }
        }

        return toast
    }

    override fun getToastDuration(text: CharSequence?): Int {
        // Ignores its argument; stays 0 until a suffix has been parsed.
        return lastDuration
    }
}
