/*
 * Runs service calls as flows and reduces them to nullable results with layered error handling.
 * net runs the block on a dispatcher and throws NetException when the result code isn't the
 * success code; toResult catches any failure, offers it to a caller handler before defApiCatch,
 * runs a completion callback, and returns the emitted value or null. srcData chains the two, and
 * data unwraps the payload.
 */
package com.lannora.base.net

import android.system.ErrnoException
import android.util.Log
import com.lannora.base.utils.showToast
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion

// Default error handler: toasts known network/api failures and returns true when it handled the error
var defApiCatch: (Throwable) -> Boolean = {
    when (it) {
        is SocketTimeoutException -> {
            showToast("网络连接超时"); true
        }

        is ErrnoException,
        is UnknownHostException,
        is SocketException,
        is ConnectException -> {
            showToast("网络异常,请检查网络"); true
        }

        is NetException -> {
            // A NetException with a null msg falls back to a generic message.
            showToast(it.msg ?: "服务返回失败"); true
        }

        else -> false
    }
}

fun clearApi() = NetApi.clearService()

inline fun <reified T : Any> api(): T = NetApi.getService(T::class.java)
inline fun <reified T : Any> addApi(baseUrl:String): T = NetApi.registerService(baseUrl,T::class.java)
inline fun <reified T : Any> delApi()= NetApi.removeService(T::class.java)

suspend fun OutputStream.from(url: String) = NetApi.download(url, this)
suspend fun getTextFromUrl(url: String): String {
    // toString decodes the downloaded bytes with the platform default charset.
    return ByteArrayOutputStream().apply {
        from(url)
    }.toString()
}

suspend fun String.urlToTxt() = getTextFromUrl(this)

suspend fun <T> net(
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    block: suspend () -> IApiResult<T>,
): Flow<IApiResult<T>> = flow {
    val result = block()
    // For example, apiCode 500 against successCode 200 throws here, so nothing is emitted and
    // toResult's catch receives the error.
    if (result.apiCode != result.successCode) throw NetException(result.apiCode, result.apiMsg)
    emit(result)
}.flowOn(dispatcher)

suspend fun <T> Flow<T>.toResult(
    function: ((Throwable) -> Boolean)? = null,
    complete: (() -> Unit)? = null,
): T? {
    var result: T? = null
    catch {
        kotlin.runCatching {
            // defApiCatch runs when there is no handler or the handler returns false; if the
            // handler throws, the default is skipped and the error is only logged.
            if (function?.invoke(it) != true) {
                defApiCatch(it)
            }
        }.recoverCatching { err ->
            Log.e("BaseNet", Log.getStackTraceString(err))
        }
    }.onCompletion {
        // Runs after both success and failure; an exception from complete is logged, not rethrown.
        kotlin.runCatching {
            complete?.invoke()
        }.recoverCatching { err ->
            Log.e("BaseNet", Log.getStackTraceString(err))
        }
    }.collect {
        result = it
    }
    // Stays null when the flow failed, because catch swallows the error.
    return result
}

suspend fun <R> srcData(
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    function: ((Throwable) -> Boolean)? = null,
    complete: (() -> Unit)? = null,
    block: suspend () -> IApiResult<R>,
): IApiResult<R>? = net(dispatcher, block).toResult(function, complete)

/**
 * Null both on failure and when apiData itself is null.
 */
suspend fun <R> data(
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    function: ((Throwable) -> Boolean)? = null,
    complete: (() -> Unit)? = null,
    block: suspend () -> IApiResult<R>,
): R? = srcData(dispatcher, function, complete, block)?.apiData
