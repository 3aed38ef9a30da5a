/*
 * Tests the HTTP client against a JDK HttpServer on a loopback port picked by the system. The
 * handler records every request into received and answers with the next lambda queued in answers,
 * or with an empty 200 when that queue is empty. Answers must therefore be queued in the order the
 * client sends its requests. received is a blocking queue, so take waits for the handler and
 * yields requests in arrival order. Each test starts its own server in startServer and stops it in
 * stopServer.
 */
package com.zalsavel.android.net

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zalsavel.android.auth.dto.GiftCardSettingsDto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class HttpClientTest {

    /** What the loopback server received. */
    class Received(val method: String, val uri: String, val headers: Map<String, List<String>>, val body: String) {
        /**
         * Header names match ignoring case, several values are joined with commas, and a missing
         * header gives null.
         */
        fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.joinToString(",")
    }

    private val host = InetAddress.getLoopbackAddress()
    private lateinit var server: HttpServer
    private val received = LinkedBlockingQueue<Received>()
    /**
     * Each request polls one answer off the queue, so every lambda serves exactly one request.
     */
    private val answers = LinkedBlockingQueue<(HttpExchange) -> Unit>()

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port, which url reads back from server.address.
        server = HttpServer.create(InetSocketAddress(host, 0), 0)
        server.createContext("/") { exchange ->
            received += Received(
                exchange.requestMethod,
                exchange.requestURI.toString(),
                exchange.requestHeaders,
                exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            )
            answers.poll()?.invoke(exchange) ?: answer(exchange, 200, "")
            // Closing the exchange completes the response so the client's read can return.
            exchange.close()
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun url(path: String) = HttpUrl.parse("http://${host.hostAddress}:${server.address.port}$path")

    private fun answer(exchange: HttpExchange, code: Int, body: String, vararg headers: Pair<String, String>) {
        headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val bytes = body.toByteArray()
        // For HttpServer, -1 means no body and 0 would mean chunked transfer, so an empty body is
        // sent as -1 and any other body with its exact length.
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun get(path: String) = request { setUrl(url(path)) }

    @Test
    fun `runs a request through the interceptors and maps the JSON body`() {
        answers += { answer(it, 200, """{"enabled":true,"checkoutEnabled":false}""") }
        val client = httpClient {
            addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response<String> {
                    val traced = request {
                        // The interceptor rebuilds the request with one extra query parameter. The
                        // space in "a b" arrives encoded as +, after the existing x=1.
                        setUrl(HttpUrl.Builder(chain.request.url).queryParam("trace", "a b").build())
                        setMethod(chain.request.method)
                    }
                    // proceed passes the rebuilt request down the chain, so the server sees the
                    // traced URL instead of the original.
                    return chain.proceed(traced)
                }
            })
        }

        val response = client.executeRequest(get("/settings?x=1"), GiftCardSettingsDto::class)

        assertEquals(200, response.code)
        // The JSON fields enabled and checkoutEnabled map onto the two constructor values of
        // GiftCardSettingsDto.
        assertEquals(GiftCardSettingsDto(true, false), response.body)
        assertEquals("/settings?x=1&trace=a+b", received.take().uri)
    }

    @Test
    fun `uploads a multipart body and hands back the error body of a refusal`() {
        answers += { answer(it, 400, "too large") }
        val receipt = File.createTempFile("receipt", ".txt").apply { writeText("file content"); deleteOnExit() }

        val response = httpClient { }.executeRequest(request {
            setUrl(url("/upload"))
            setMethod(HttpMethod.POST)
            multiPartFormDataBody {
                field {
                    name = "kind"
                    value = "receipt"
                }
                file {
                    name = "file"
                    file = receipt
                    fileName = "r.txt"
                }
            }
        })

        val upload = received.take()
        assertEquals("POST", upload.method)
        assertTrue(upload.header("Content-Type")!!.startsWith("multipart/form-data; boundary="))
        // Each text field gets its own Content-Type line, and every part ends with CRLF.
        assertTrue(upload.body.contains("name=\"kind\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nreceipt\r\n"))
        assertTrue(upload.body.contains("filename=\"r.txt\"\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\nfile content\r\n"))
        // The closing boundary ends with two dashes and nothing after them.
        assertTrue(upload.body.endsWith("--"))
        assertFalse(response.isSuccessful)
        // On a 400 the parsed body stays null and the raw text is kept in errorBody.
        assertNull(response.body)
        assertEquals("too large", response.errorBody)
    }

    @Test
    fun `answers a 401 with the request of the authenticator`() {
        answers += { answer(it, 401, "expired") }
        answers += { answer(it, 200, "ok") }
        val client = httpClient {
            authenticator(object : Authenticator {
                override fun authenticate(response: Response<*>): Request? =
                    if (response.priorResponse != null) null else request {
                        setUrl(response.request.url)
                        header {
                            name = "Authorization"
                            value = "Bearer fresh"
                        }
                    }
            })
        }

        val response = client.executeRequest(get("/me"))

        assertEquals("ok", response.body)
        // The final response links back to the 401 that triggered the retry.
        assertEquals(401, response.priorResponse?.code)
        // The first request went out without credentials, and the retry carries the
        // authenticator's header.
        assertNull(received.take().header("Authorization"))
        assertEquals("Bearer fresh", received.take().header("Authorization"))
    }

    @Test
    fun `keeps cookies between requests and drops them when the server expires them`() {
        val storage = object : CookiesStorage {
            // Cookies are kept per key, and the test reads them back under the host address.
            val cookies = mutableMapOf<String, List<HttpCookie>>()
            override fun get(key: String) = cookies[key] ?: emptyList()
            override fun save(key: String, cookies: List<HttpCookie>) {
                this.cookies[key] = cookies
            }
        }
        val client = httpClient { cookiesStorage(storage) }
        answers += { answer(it, 200, "", "Set-Cookie" to "session=abc; Path=/") }
        // Max-Age=0 expires the cookie, so the client saves an empty list for the host.
        answers += { answer(it, 200, "", "Set-Cookie" to "session=gone; Max-Age=0; Path=/") }

        client.executeRequest(get("/login"))
        client.executeRequest(get("/next"))
        client.executeRequest(get("/after"))

        // The first request has no cookie yet, the second sends the one /login set, and the third
        // sends none after the expiry.
        assertTrue(received.take().header("Cookie").isNullOrEmpty())
        assertEquals("session=abc", received.take().header("Cookie"))
        assertTrue(received.take().header("Cookie").isNullOrEmpty())
        assertEquals(emptyList<HttpCookie>(), storage.get(host.hostAddress))
    }

    @Test
    fun `sends several cookies separated by semicolons`() {
        val storage = object : CookiesStorage {
            var cookies = emptyList<HttpCookie>()
            override fun get(key: String) = cookies
            override fun save(key: String, cookies: List<HttpCookie>) {
                this.cookies = cookies
            }
        }
        val client = httpClient { cookiesStorage(storage) }
        answers += { answer(it, 200, "", "Set-Cookie" to "a=1; Path=/", "Set-Cookie" to "b=2; Path=/") }

        client.executeRequest(get("/login"))
        client.executeRequest(get("/next"))

        received.take()
        // Both Set-Cookie headers were stored and are sent joined by "; ". Comparing as a set
        // ignores their order.
        assertEquals(setOf("a=1", "b=2"), received.take().header("Cookie")!!.split("; ").toSet())
    }

    @Test
    fun `delivers asynchronous responses and connection failures to the callbacks`() {
        answers += { answer(it, 200, "async") }
        // A bounded connect timeout keeps the failing request from hanging the test.
        val client = httpClient { connectionTimeout(2_000) }
        // The socket is bound and then closed at once, so nothing listens on that port and the
        // connection fails.
        val closedPort = ServerSocket(0, 1, host).use { it.localPort }
        // One count per request, released by its success callback or by its failure callback.
        val done = CountDownLatch(2)
        var body: String? = null
        var failure: Throwable? = null

        client.executeRequestAsync(get("/async"), { body = it.body; done.countDown() }, { done.countDown() })
        client.executeRequestAsync(
            request { setUrl(HttpUrl.parse("http://${host.hostAddress}:$closedPort/")) },
            { done.countDown() },
            { failure = it; done.countDown() }
        )

        // The callbacks may run on other threads, so the test waits on the latch before reading
        // body and failure.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals("async", body)
        assertTrue(failure is IOException)
    }
}
