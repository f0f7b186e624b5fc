/*
 * Keeps one shared OkHttp client for Retrofit services, built on the first registration unless it
 * was assigned beforehand. Each service is created once, cached under its interface's class name
 * and fetched later with getService. A separate lazily built client with no logging streams
 * downloads into a stream the caller supplies, and reports progress as a percentage rounded down
 * to two decimals.
 */
package com.lannora.base.net

import java.io.BufferedInputStream
import java.io.OutputStream
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetApi {
    /**
     * Read only when a client is built. It must be set before the first registerService or
     * buildHttpClient call, or the first download, to affect that client.
     */
    var timeout = 30L//单位秒
    /**
     * Assign before the first registerService to supply a custom client. Services created earlier
     * keep the client they were built with.
     */
    lateinit var httpClient: OkHttpClient
    private val downloadClient: OkHttpClient by lazy {
        OkHttpClient
                .Builder()
                .protocols(listOf(Protocol.HTTP_1_1, Protocol.HTTP_2))
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .build()
    }

    private val apiServiceCache = HashMap<String, Any>()

    /**
     * Returns the builder, not a client, so callers can add more before build(). BODY level logs
     * whole request and response bodies.
     */
    fun buildHttpClient(): OkHttpClient.Builder = OkHttpClient
            .Builder()
            .protocols(listOf(Protocol.HTTP_1_1, Protocol.HTTP_2))
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .writeTimeout(timeout, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)
            .apply {
                addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BODY
                })
            }


    /**
     * Registering the same interface twice throws, even with a different baseUrl, until
     * removeService or clearService drops it.
     */
    fun <T> registerService(baseUrl: String, clazz: Class<T>): T {
        if (this::httpClient.isInitialized.not())
            httpClient = buildHttpClient().build()
        val key = clazz.name
        if (apiServiceCache.containsKey(key))
            throw Exception("$clazz 被重复注册")
        val api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build().create(clazz)
        apiServiceCache[key] = api as Any
        return api
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getService(clazz: Class<T>): T = apiServiceCache[clazz.name] as T

    fun clearService() = apiServiceCache.clear()

    fun <T> removeService(clazz: Class<T>) = apiServiceCache.remove(clazz.name)

    suspend fun download(
            url: String,
            out: OutputStream,
            downloadProgressListener: (suspend (total: Long, current: Long, progress: Float) -> Unit)? = null
    ) {
        // execute() is synchronous, so this blocks the calling thread until the response headers
        // arrive.
        val response = downloadClient.newCall(Request.Builder().get().url(url).build()).execute()
        if (response.isSuccessful)
            response.body?.byteStream()?.use { stream ->
                val formatter = DecimalFormat("0.##", DecimalFormatSymbols(Locale.ROOT)).also { format ->
                    format.roundingMode = RoundingMode.FLOOR
                }
                var current = 0L
                val buf = ByteArray(256 * 1024)
                // Reuses the stream if it is already buffered, otherwise wraps it in a 1 MiB
                // buffer.
                val input = stream as? BufferedInputStream
                        ?: BufferedInputStream(stream, 1024 * 1024)
                var read = input.read(buf)
                val total = response.body!!.contentLength()
                while (read >= 0) {
                    out.write(buf, 0, read)
                    current += read
                    // Without a content length (-1) there is no percentage to report.
                    if (downloadProgressListener != null && total > 0) {
                        // For example, 1,234,567 of 10,000,000 bytes gives 12.34567, which formats
                        // with FLOOR to "12.34" and then 12.34. Locale.ROOT keeps '.' as the
                        // separator so toFloat can parse it.
                        val progress = formatter.format((current * 100).toFloat() / total).toFloat()
                        downloadProgressListener(total, current, progress)
                    }
                    read = input.read(buf)
                }
                out.flush()
                // Returning skips the throw below. A successful response with no body still falls
                // through to it.
                return
            }
        // Carries the HTTP status and the error body text.
        throw NetException(response.code, response.body?.string())
    }
}
