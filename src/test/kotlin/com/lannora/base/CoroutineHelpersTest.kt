/*
 * Checks the launch helpers on a ViewModel, an activity, a fragment and a plain LifecycleOwner.
 * Each runs its block on the main looper, a thrown exception reaches no uncaught-exception
 * handler, and the scope still accepts work afterwards. It then checks that launchIO hands back
 * its block's value from a thread other than the test thread.
 */
package com.lannora.base

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CoroutineHelpersTest {
    @Test
    fun launchSwallowsAndLaunchIOReturns() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        val owner: LifecycleOwner = activity
        val ran = mutableListOf<String>()
        val uncaught = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val before = thread.uncaughtExceptionHandler
        // Any exception escaping a coroutine would land in this handler. The old handler goes back
        // once the looper has been drained.
        thread.setUncaughtExceptionHandler { _, e -> uncaught += e }
        val fail: (String) -> Unit = { ran += it; throw IllegalStateException(it) }
        object : ViewModel() {}.launch { fail("vm") }
        activity.launch { fail("activity") }
        fragment.launch { fail("fragment") }
        owner.launch { fail("owner") }
        // The blocks run only when the main looper is drained, and they run in the order they were
        // launched.
        ShadowLooper.idleMainLooper()
        thread.uncaughtExceptionHandler = before
        assertEquals(listOf("vm", "activity", "fragment", "owner"), ran)
        assertEquals(emptyList<Throwable>(), uncaught)
        // The scopes survive the failures: a later launch still runs.
        activity.launch { ran += "again" }
        ShadowLooper.idleMainLooper()
        assertEquals("again", ran.last())

        // runBlocking runs on the test thread, so getting a different thread back shows that the
        // block ran elsewhere.
        val (value, ioThread) = runBlocking { launchIO { 42 to Thread.currentThread() } }
        assertEquals(42, value)
        assertNotSame(thread, ioThread)
    }
}
