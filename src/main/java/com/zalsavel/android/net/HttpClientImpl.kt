/*
 * Implements the HTTP client on top of HttpURLConnection. Every request goes through the
 * interceptor chain, whose last link is a CallServerInterceptor that opens the connection, writes
 * headers, cookies and body, reads the response text, and runs a follow-up request whenever the
 * authenticator supplies one for a 401. Typed calls run the plain call first and then deserialize
 * the successful body, while the async variants wrap the same calls in a task on an executor. When
 * a cookie storage is set, its cookies are added to each request and cookies from each response
 * are put back into it.
 */
package com.zalsavel.android.net

import com.zalsavel.android.serialization.JsonDeserializer
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.Executor
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KClass

/**
 * The last three parameters default to a fresh deserializer, the shared executor and a factory
 * that opens a connection from the request URL; passing other values replaces them.
 */
internal class HttpClientImpl(
    override val connectTimeout: Long,
    override val readTimeout: Long,
    override val interceptors: MutableList<Interceptor>,
    override val sslSocketFactory: SSLSocketFactory?,
    override val trustManager: X509TrustManager?,
    override val cookiesStorage: CookiesStorage?,
    override val authenticator: Authenticator?,
    private val jsonDeserializer: JsonDeserializer = JsonDeserializer.create(),
    private val executor: Executor = httpClientExecutor.value,
    private val connectionFactory: (Request) -> HttpURLConnection = { request ->
        val connection = URL(request.url.url).openConnection() as HttpURLConnection
        if (connection is HttpsURLConnection && sslSocketFactory != null && trustManager != null) {
            SSLContext.getInstance("TLS").apply {
                init(null, arrayOf(trustManager), SecureRandom())
            }
            // The custom socket factory goes only on HTTPS connections and only when a trust
            // manager was also given; otherwise the connection keeps its default factory.
            connection.sslSocketFactory = sslSocketFactory
        }
        connection
    }
) : HttpClient {

    // Runs at construction so the server call is in the list before any request; it changes the
    // same list object the builder passed in.
    init {
        addCallServerInterceptor()
    }

    override fun newBuilder(): HttpClient.Builder {
        return BuilderImpl(this)
    }

    override fun executeRequest(request: Request): Response<String> {
        // The server call was appended last at construction, so interceptors added before it see
        // the request before it reaches the network.
        val chain = InterceptorChain(interceptors, request = request)
        return chain.proceed(request)
    }

    override fun executeRequestAsync(
        requestFactory: () -> Request,
        onResponse: (Response<String>) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // The try covers onResponse too, so a throwable raised by that callback is also handed to
        // onFailure.
        executor.execute {
            try {
                val response = executeRequest(requestFactory.invoke())
                onResponse(response)
            } catch (throwable: Throwable) {
                onFailure(throwable)
            }
        }
    }

    override fun executeRequestAsync(
        request: Request,
        onResponse: (Response<String>) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        executor.execute {
            try {
                val response = executeRequest(request)
                onResponse(response)
            } catch (throwable: Throwable) {
                onFailure(throwable)
            }
        }
    }

    override fun <T : Any> executeRequestAsync(
        request: Request,
        responseBodyType: KClass<T>,
        onResponse: (Response<T>) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        executor.execute {
            try {
                val response = executeRequest(request, responseBodyType)
                onResponse(response)
            } catch (throwable: Throwable) {
                onFailure(throwable)
            }
        }
    }

    // Only the success body is deserialized; the error body stays raw text, so a 404 yields a null
    // body with the server's text in errorBody.
    override fun <T : Any> executeRequest(request: Request, responseBodyType: KClass<T>): Response<T> {
        val response = executeRequest(request)
        return Response(
            code = response.code,
            body = response.body?.let {
                jsonDeserializer.deserialize(
                    it,
                    responseBodyType
                )
            },
            errorBody = response.errorBody,
            _headers = response.headers,
            request,
            response.priorResponse
        )
    }

    override fun <T : Any> executeRequest(
        request: Request,
        responseBodyTypeWrapper: JsonDeserializer.TypeWrapper<T>
    ): Response<T> {
        val response = executeRequest(request)
        return Response(
            code = response.code,
            body = response.body?.let {
                jsonDeserializer.deserialize(
                    it,
                    responseBodyTypeWrapper
                )
            },
            errorBody = response.errorBody,
            _headers = response.headers,
            request,
            response.priorResponse
        )
    }

    // Drops any CallServerInterceptor copied from another client by newBuilder(), since an inner
    // instance is bound to that other client and its settings, then appends one bound to this
    // client.
    private fun addCallServerInterceptor() {
        val iterator = interceptors.listIterator()
        while(iterator.hasNext()) {
            if (iterator.next() is CallServerInterceptor) {
                iterator.remove()
            }
        }

        interceptors.add(CallServerInterceptor())
    }

    // A follow-up is possible only for a 401 with an authenticator set; a null return means the
    // current response is final.
    private fun followUp(userResponse: Response<*>): Request? {
        return when (userResponse.code) {
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                authenticator?.authenticate(userResponse)
            }
            else -> null
        }
    }

    // readLine strips line terminators and they are not re-added, so a body of "a\nb" is returned
    // as "ab"; a null stream yields null.
    private fun readInputStream(inputStream: InputStream?): String? {
        return inputStream?.let {
            val stringBuilder = StringBuffer()
            BufferedReader(InputStreamReader(inputStream)).use { bufferedReader ->
                var nextLine: String? = bufferedReader.readLine()
                while (nextLine != null) {
                    stringBuilder.append(nextLine)
                    nextLine = bufferedReader.readLine()
                }
            }
            stringBuilder.toString()
        }
    }

    // Only POST and PUT enable the connection's output stream.
    private fun willDoOutput(request: Request): Boolean {
        return when (request.method) {
            HttpMethod.POST, HttpMethod.PUT -> true
            else -> false
        }
    }

    // An inner class, so it can reach this client's settings and its two-argument executeRequest;
    // it ends the chain without calling proceed.
    inner class CallServerInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response<String> {
            // A null prior response marks the first attempt.
            return executeRequest(chain.request, null)
        }

    }

    // Performs one round trip and possibly more through followUp; follow-up requests call this
    // method directly and so skip the interceptors.
    internal fun executeRequest(request: Request, priorResponse: Response<String>?): Response<String> {
        if (request.url.scheme == "https" && sslSocketFactory != null && trustManager != null) {
            SSLContext.getInstance("TLS").apply {
                init(null, arrayOf(trustManager), SecureRandom())
            }
        }

        // A new CookieManager is built on each call over the wrapped storage and keeps only
        // cookies whose domain matches the server that sent them.
        val storageWrapper = cookiesStorage?.let { CookiesStorageWrapper(it) }
        val cookieManager = storageWrapper?.let {
            CookieManager(
                it,
                CookiePolicy.ACCEPT_ORIGINAL_SERVER
            )
        }

        val connection = connectionFactory(request).also {
            it.doInput = true
            it.doOutput = willDoOutput(request)
            it.instanceFollowRedirects = true
            it.requestMethod = request.method.value
            // HttpURLConnection takes milliseconds, so the 15_000 default from build() means 15
            // seconds.
            it.connectTimeout = connectTimeout.toInt()
            it.readTimeout = readTimeout.toInt()
            it.useCaches = true
        }

        // Several values of one header are sent as a single comma-joined value, e.g. Accept [a, b]
        // becomes "a,b"; the cookie values that follow replace any header of the same name.
        request.headers.forEach { (headerName, headerValues) ->
            connection.setRequestProperty(headerName, headerValues.joinToString(","))
        }

        // restore cookies
        cookieManager?.get(connection.url.toURI(), emptyMap())?.forEach { (headerName, headerValues) ->
            connection.setRequestProperty(headerName, headerValues.joinToString("; "))
        }

        // Content-Length is set before the output stream is opened, because request headers can no
        // longer change after that; the body stream is closed once copied.
        request.body?.also { requestBody ->
            connection.setRequestProperty("Content-Length", requestBody.contentLength.toString())
            requestBody.inputStream.use { it.copyTo(connection.outputStream) }
        }

        // Reading the status code sends the request and waits for the reply, before either
        // response stream is read.
        val code = connection.responseCode
        // Statuses 200 to 299 read the normal stream; anything else, e.g. 304 or 500, reads the
        // error stream, which may be null.
        val isSuccessful = code in 200..299
        val body = if (isSuccessful) {
            readInputStream(connection.inputStream)
        } else null
        val errorBody = if (!isSuccessful) readInputStream(connection.errorStream) else null

        // store cookies
        cookieManager?.put(connection.url.toURI(), connection.headerFields)
        // Comes after put so that this response's cookies are already in the wrapper when it
        // commits.
        storageWrapper?.commit()

        // When followUp returns a request, its response replaces this one and links this one as
        // priorResponse, so a 401 followed by a 200 returns the 200 with the 401 behind it.
        return Response(
            code,
            body,
            errorBody,
            _headers = Headers().apply { putAll(connection.headerFields) },
            request,
            priorResponse
        ).let { response ->
            followUp(response)?.let { executeRequest(it, response) } ?: response
        }

    }

    // The no-argument form starts with every setting unset; the secondary constructor copies an
    // existing client.
    class BuilderImpl() : HttpClient.Builder {

        override var connectTimeout: Long? = null
        override var readTimeout: Long? = null
        override var interceptors: MutableList<Interceptor> = mutableListOf()
        override var sslSocketFactory: SSLSocketFactory? = null
        override var trustManager: X509TrustManager? = null
        override var authenticator: Authenticator? = null
        override var cookiesStorage: CookiesStorage? = null

        constructor(httpClient: HttpClient) : this() {
            this.connectTimeout = httpClient.connectTimeout
            this.readTimeout = httpClient.readTimeout
            // Copies into this builder's own list, so adding interceptors here leaves the source
            // client's list unchanged; the copied CallServerInterceptor is swapped out when the
            // new client is built.
            this.interceptors.addAll(httpClient.interceptors)
            this.sslSocketFactory = httpClient.sslSocketFactory
            this.trustManager = httpClient.trustManager
            this.cookiesStorage = httpClient.cookiesStorage
            this.authenticator = httpClient.authenticator
        }

        /**
         * Null timeouts become 15000 milliseconds; the builder's interceptor list itself, not a
         * copy, is handed to the client.
         */
        override fun build(): HttpClient {
            return HttpClientImpl(
                connectTimeout ?: 15_000,
                readTimeout ?: 15_000,
                interceptors,
                sslSocketFactory,
                trustManager,
                cookiesStorage,
                authenticator
            )
        }

    }

}
