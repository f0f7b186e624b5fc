/*
 * Exercises NetApi against a local MockWebServer. It covers registering and removing Retrofit
 * services, and the data wrapper that returns apiData on success or passes a failure to a handler
 * or a toast. It also covers streaming downloads with progress and plain-text fetches. tearDown
 * clears the services and rebuilds the shared client, so a shortened timeout set in one test does
 * not carry over into another.
 */
package com.lannora.base.net

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class NetApiUseTest {
    /**
     * successCode 0 marks success. The failure case below shows that any other apiCode becomes a
     * NetException carrying that code and message.
     */
    data class Res(override val apiCode: Int, override val apiMsg: String, override val apiData: String?) : IApiResult<String> {
        override val successCode get() = 0
    }

    interface Api {
        @GET("r")
        suspend fun call(): Res
    }

    /**
     * Bound to loopback; port 0 picks a free port.
     */
    private val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }
    private val base get() = server.url("/").toString()

    @After
    fun tearDown() {
        clearApi()
        NetApi.httpClient = NetApi.buildHttpClient().build()
        server.shutdown()
    }

    @Test
    fun registersServices() {
        val a = addApi<Api>(base)
        assertSame(a, api<Api>())
        assertSame(a, NetApi.getService(Api::class.java))
        // Registering an interface that is already registered fails.
        assertTrue(runCatching { NetApi.registerService(base, Api::class.java) }.isFailure)
        // Each removal form frees the interface again: delApi, removeService, clearApi and
        // clearService are each followed by a registration that does not fail.
        delApi<Api>()
        assertNull(NetApi.getService(Api::class.java))
        NetApi.registerService(base, Api::class.java)
        NetApi.removeService(Api::class.java)
        addApi<Api>(base)
        clearApi()
        NetApi.registerService(base, Api::class.java)
        NetApi.clearService()
        assertNull(NetApi.getService(Api::class.java))
    }

    @Test
    fun dataGivesDataOrHandlesTheFailure() = runBlocking {
        // A one-second read timeout makes the NO_RESPONSE case end quickly as a timeout.
        NetApi.httpClient = NetApi.buildHttpClient().readTimeout(1, TimeUnit.SECONDS).build()
        addApi<Api>(base)
        var completes = 0
        server.enqueue(MockResponse().setBody("""{"apiCode":0,"apiMsg":"ok","apiData":"hi"}"""))
        // complete runs after the success and after each failure, which adds up to the three calls
        // counted below.
        assertEquals("hi", data(complete = { completes++ }) { api<Api>().call() })
        val caught = mutableListOf<Throwable>()
        repeat(2) { server.enqueue(MockResponse().setBody("""{"apiCode":5,"apiMsg":"bad $it"}""")) }
        // A handler returning true takes the error and nothing is toasted. When it returns false,
        // the message "bad 1" is shown as a toast instead. Either way data returns null.
        assertNull(data(function = { caught += it; true }, complete = { completes++ }) { api<Api>().call() })
        assertEquals(NetException(5, "bad 0"), caught.single())
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(data(function = { caught += it; false }, complete = { completes++ }) { api<Api>().call() })
        assertEquals("bad 1", ShadowToast.getTextOfLatestToast())
        assertEquals(3, completes)
        // With no handler, a server that never answers leads to a timeout toast, and a shut-down
        // server leads to a network-error toast. Both calls return null.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        assertNull(data { api<Api>().call() })
        assertEquals("网络连接超时", ShadowToast.getTextOfLatestToast())
        server.shutdown()
        assertNull(data { api<Api>().call() })
        assertEquals("网络异常,请检查网络", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "de") // a locale whose decimal separator is a comma
    fun downloads() = runBlocking {
        val body = ByteArray(600_000) { it.toByte() }
        server.enqueue(MockResponse().setBody(Buffer().write(body)))
        val out = ByteArrayOutputStream()
        val progress = mutableListOf<Float>()
        // The callback's third argument is the progress. It must never go down and must end at
        // exactly 100.
        NetApi.download(server.url("/apk").toString(), out) { _, _, p -> progress += p }
        assertArrayEquals(body, out.toByteArray())
        assertEquals(progress.sorted(), progress)
        assertEquals(100f, progress.last())
        server.enqueue(MockResponse().setResponseCode(404).setBody("gone"))
        // A non-success status becomes a NetException that carries the status code and the body
        // text, here 404 and "gone".
        val e = runCatching { out.from(server.url("/x").toString()) }.exceptionOrNull()
        assertEquals(NetException(404, "gone"), e)
        server.enqueue(MockResponse().setBody("text"))
        server.enqueue(MockResponse().setBody("more"))
        // getTextFromUrl and urlToTxt both return the response body as text. Each one consumes the
        // next queued response.
        assertEquals("text", getTextFromUrl(server.url("/t").toString()))
        assertEquals("more", server.url("/t").toString().urlToTxt())
    }
}
