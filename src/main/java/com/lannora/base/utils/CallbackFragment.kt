/*
 * Launches an activity for a result from a headless fragment and passes the result to a lambda.
 * The extension functions create the fragment, and startActivityForCallback keys it by
 * elapsed-realtime nanoseconds, stores the manager and callback in a shared static map, and adds
 * the fragment. onCreate then launches the stored intent. When a result arrives, the callback
 * stored under the key is invoked, and the fragment removes both its map entry and itself.
 */
package com.lannora.base.utils

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

class CallbackFragment : Fragment() {

    /**
     * Makes remove() act at most once, whether it is called from the result callback or again
     * later.
     */
    private var isRemoved = false
    private lateinit var key: String

    private var intent: Intent? = null

    companion object {
        private const val TAG = "CallbackFragment"

        /**
         * Static, so entries outlive any single fragment instance and are found only through the
         * key.
         */
        private val ref =
            HashMap<String, Pair<FragmentManager, (ActivityResult) -> Unit>>()
    }

    /**
     * Registered during field initialization, before the fragment is created, as the Activity
     * Result API requires.
     */
    private val launcher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            Log.e("test","registerForActivityResult")
            ref[key]?.second?.invoke(it)
            remove()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            key = savedInstanceState.getString("key")!!
        }
        // The intent is not saved in instance state, so on a recreated instance it is null and
        // nothing is relaunched.
        intent?.let { launcher.launch(it) }
    }

    private fun remove() {
        try {
            if (isRemoved) return
            val pair = ref.remove(key)
            // Uses the parent fragment's child manager first, then the activity's manager, then
            // the manager stored with the key.
            val manager = parentFragment?.childFragmentManager
                ?: activity?.supportFragmentManager
            ?: pair?.first
            manager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            isRemoved = true
        } catch (e: Throwable) {
            Log.e(TAG, Log.getStackTraceString(e))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("key", key)
    }

    fun startActivityForCallback(
        fragmentManager: FragmentManager,
        intent: Intent,
        callback: (ActivityResult) -> Unit,
    ) {
        // The key must be set before the fragment is added, because onSaveInstanceState and the
        // result callback both read it.
        key = SystemClock.elapsedRealtimeNanos().toString()
        this.intent=intent
        ref[key] = fragmentManager to callback
        fragmentManager.beginTransaction().add(this, TAG).commitAllowingStateLoss()
    }
}

fun FragmentActivity.startActivityForCallback(intent: Intent, callback: (ActivityResult) -> Unit) {
    CallbackFragment().apply {
        startActivityForCallback(supportFragmentManager, intent, callback)
    }
}

fun Fragment.startActivityForCallback(intent: Intent, callback: (ActivityResult) -> Unit) {
    CallbackFragment().apply {
        startActivityForCallback(this@startActivityForCallback.childFragmentManager, intent, callback)
    }
}
