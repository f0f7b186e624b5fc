/*
 * Launches coroutines in Android lifecycle-bound scopes and runs suspending blocks on the IO
 * dispatcher. Every launch extension defaults its context to exceptionHandler, so an exception
 * escaping such a coroutine is swallowed there, and the coroutine is cancelled when its ViewModel
 * is cleared or its lifecycle is destroyed.
 */
package com.lannora.base

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The empty handleException means failures reaching this handler are neither logged nor rethrown.
 */
val exceptionHandler: CoroutineExceptionHandler =
    object :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // 异常被忽略
        }
    }

/**
 * Suspends the caller, runs block on Dispatchers.IO and resumes in the caller's context with its
 * result; an exception thrown by block propagates to the caller.
 */
suspend fun <T> launchIO(block: suspend CoroutineScope.() -> T): T {
    return withContext(Dispatchers.IO) {
        block(this)
    }
}

/**
 * Passing any context replaces the default, so exceptionHandler is present only if the caller adds
 * it; unlike the other overloads this one returns no Job.
 */
fun ViewModel.launch(context: CoroutineContext = EmptyCoroutineContext + exceptionHandler, start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit) {
    viewModelScope.launch(context, start, block)
}

fun AppCompatActivity.launch(context: CoroutineContext = EmptyCoroutineContext + exceptionHandler, start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit): Job {
    return lifecycle.coroutineScope.launch(context, start, block)
}

/**
 * Bound to the fragment's own lifecycle, not to its view lifecycle.
 */
fun Fragment.launch(context: CoroutineContext = EmptyCoroutineContext + exceptionHandler, start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit): Job {
    return lifecycle.coroutineScope.launch(context, start, block)
}

fun LifecycleOwner.launch(context: CoroutineContext = EmptyCoroutineContext + exceptionHandler, start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit): Job {
    return lifecycleScope.launch(context, start, block)
}
