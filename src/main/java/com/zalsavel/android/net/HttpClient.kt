/*
 * Declares the contract for an HTTP client whose settings are fixed once built and whose requests
 * pass through a list of interceptors, either blocking or with callbacks. A Builder collects
 * optional settings and comes from builder() or from an existing client's newBuilder(), which
 * copies that client's settings; build() then produces the client. Responses come back as raw text
 * or, through the typed overloads, deserialized from JSON.
 */
package com.zalsavel.android.net

import com.zalsavel.android.serialization.JsonDeserializer
import kotlin.reflect.KClass
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

interface HttpClient {
    val connectTimeout: Long
    val readTimeout: Long
    val interceptors: MutableList<Interceptor>
    val sslSocketFactory: SSLSocketFactory?
    val trustManager: X509TrustManager?
    val cookiesStorage: CookiesStorage?
    val authenticator: Authenticator?

    fun newBuilder(): Builder

    /**
     * In the implementation the call runs on a background executor, and the outcome, or any
     * throwable raised along the way, is passed to the callbacks on that thread.
     */
    fun executeRequestAsync(
        request: Request,
        onResponse: (Response<String>) -> Unit,
        onFailure: (Throwable) -> Unit
    )

    /**
     * The factory is invoked on the worker thread, so building the request happens off the
     * caller's thread and an exception thrown while building reaches onFailure.
     */
    fun executeRequestAsync(
        requestFactory: () -> Request,
        onResponse: (Response<String>) -> Unit,
        onFailure: (Throwable) -> Unit
    )

    fun <T : Any> executeRequestAsync(
        request: Request,
        responseBodyType: KClass<T>,
        onResponse: (Response<T>) -> Unit,
        onFailure: (Throwable) -> Unit
    )

    fun executeRequest(request: Request): Response<String>
    fun <T : Any> executeRequest(request: Request, responseBodyType: KClass<T>): Response<T>
    fun <T : Any> executeRequest(
        request: Request,
        responseBodyTypeWrapper: JsonDeserializer.TypeWrapper<T>
    ): Response<T>

    companion object {
        fun builder(): Builder {
            return HttpClientImpl.BuilderImpl()
        }
    }

    interface Builder {
        /**
         * Timeouts left null fall back to 15000 milliseconds in build().
         */
        var connectTimeout: Long?
        var readTimeout: Long?
        var interceptors: MutableList<Interceptor>
        var sslSocketFactory: SSLSocketFactory?
        var trustManager: X509TrustManager?
        var cookiesStorage: CookiesStorage?
        var authenticator: Authenticator?

        fun connectionTimeout(connectTimeout: Long) = apply { this.connectTimeout = connectTimeout }

        fun readTimeout(readTimeout: Long) = apply { this.readTimeout = readTimeout }

        fun addInterceptor(interceptor: Interceptor) = apply { this.interceptors.add(interceptor) }

        /**
         * Both values are set together because the implementation installs the socket factory on
         * HTTPS connections only when both are non-null.
         */
        fun sslSocketFactory(sslSocketFactory: SSLSocketFactory, trustManager: X509TrustManager) =
            apply {
                this.sslSocketFactory = sslSocketFactory
                this.trustManager = trustManager
            }

        fun cookiesStorage(storage: CookiesStorage) = apply { this.cookiesStorage = storage }

        fun authenticator(authenticator: Authenticator) = apply { this.authenticator = authenticator }

        fun build(): HttpClient
    }
}
