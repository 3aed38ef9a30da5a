/*
 * Sends GET, JSON POST and multipart upload requests to paths resolved through a ServiceUrl, and
 * reports results asynchronously through a NetworkClient.Callback. Each request method wraps the
 * caller's callback in a CallbackWrapper and passes its two methods to the HttpClient as the
 * response and failure handlers. The timeout variants call newBuilder() on the client and send
 * that one request through the client they build. Every response reaches the caller wrapped
 * together with the ServiceUrl. Cookie lookup turns the resolved URL into an okhttp3 URL so that
 * the separate cookie jar can be queried.
 */
package com.torlatro.sdk.commons.network

import com.zalsavel.android.net.ContentType
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.RequestBody
import com.zalsavel.android.net.Response
import com.zalsavel.android.net.request
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import okhttp3.Cookie

class NetworkClientImpl(
    private val serviceUrl: ServiceUrl,
    private val httpClient: HttpClient,
    private val cookieJar: okhttp3.CookieJar,
    private val singleInstanceKey: String
) : NetworkClient {
    override fun request(path: String, params: Map<String, String>, callback: NetworkClient.Callback) {
        val callbackWrapper = CallbackWrapper(serviceUrl, callback)
        httpClient.executeRequestAsync({ request {
            // Each map entry becomes a query parameter, in the map's iteration order. With an
            // empty map the URL is just the resolved path.
            setUrl(HttpUrl.Builder(HttpUrl.parse(serviceUrl.url(path))).also { builder ->
                params.entries.forEach { builder.queryParam(it.key, it.value) }
            }.build())
            setMethod(HttpMethod.GET)
        } }, callbackWrapper::onResponse, callbackWrapper::onFailure)
    }

    override fun request(
        path: String,
        params: Map<String, String>,
        callback: NetworkClient.Callback,
        connectionTimeout: Long,
        readTimeout: Long
    ) {
        val callbackWrapper = CallbackWrapper(serviceUrl, callback)
        // The client built here serves only this request, and the httpClient field still refers to
        // the same client afterwards.
        httpClient
            .newBuilder()
            .connectionTimeout(connectionTimeout)
            .readTimeout(readTimeout)
            .build()
            .executeRequestAsync({ request {
                setUrl(HttpUrl.Builder(HttpUrl.parse(serviceUrl.url(path))).also { builder ->
                    params.entries.forEach { builder.queryParam(it.key, it.value) }
                }.build())
                setMethod(HttpMethod.GET)
            } }, callbackWrapper::onResponse, callbackWrapper::onFailure)
    }

    override fun request(path: String, json: String, callback: NetworkClient.Callback) {
        val callbackWrapper = CallbackWrapper(serviceUrl, callback)
        httpClient.executeRequestAsync({ request {
            setUrl(HttpUrl.parse(serviceUrl.url(path)))
            setMethod(HttpMethod.POST)
            setBody(object : RequestBody {
                override val contentType: ContentType = ContentType.APPLICATION_JSON
                // The length counts the bytes of the UTF-8 encoding, not the characters. For
                // example, a JSON string holding "é" is one character but gives a length of 2.
                override val contentLength = json.toByteArray().size.toLong()

                // As a getter, this builds a fresh stream over the same bytes on every access, so
                // the body can be read more than once.
                override val inputStream get() = ByteArrayInputStream(json.toByteArray())
            })
        } }, callbackWrapper::onResponse, callbackWrapper::onFailure)
    }

    override fun request(
        path: String,
        json: String,
        callback: NetworkClient.Callback,
        connectionTimeout: Long,
        readTimeout: Long
    ) {
        val callbackWrapper = CallbackWrapper(serviceUrl, callback)
        httpClient
            .newBuilder()
            .connectionTimeout(connectionTimeout)
            .readTimeout(readTimeout)
            .build()
            .executeRequestAsync({ request {
                setUrl(HttpUrl.parse(serviceUrl.url(path)))
                setMethod(HttpMethod.POST)
                setBody(object : RequestBody {
                    override val contentType: ContentType = ContentType.APPLICATION_JSON
                    override val contentLength = json.toByteArray().size.toLong()

                    override val inputStream get() = ByteArrayInputStream(json.toByteArray())
                })
            } }, callbackWrapper::onResponse, callbackWrapper::onFailure)
    }

    override fun getCookiesForRequest(path: String): List<Cookie> {
        val url = HttpUrl.parse(serviceUrl.url(path))
        // Only the scheme, host and path segments are copied, so the port and any query string of
        // the service URL take no part in cookie matching.
        val httpUrl = okhttp3.HttpUrl.Builder()
            .scheme(url.scheme)
            .host(url.host)
            .apply {
                url.pathSegments.forEach { addPathSegment(it) }
            }
            .build()
        return cookieJar.loadForRequest(httpUrl)
    }

    /**
     * Returns the key passed to the constructor unchanged.
     */
    override fun getLocalClientSessionId() = singleInstanceKey

    override fun upload(
        path: String,
        name: String,
        file: File,
        contentType: String,
        fileName: String,
        callback: NetworkClient.Callback
    ) {
        val callbackWrapper = CallbackWrapper(serviceUrl, callback)
        httpClient.executeRequestAsync({ request {
            setUrl(HttpUrl.parse(serviceUrl.url(path)))
            setMethod(HttpMethod.POST)
            // The body holds a single file part under the form field `name`. The caller's content
            // type string is paired with the UTF-8 charset.
            multiPartFormDataBody {
                file {
                    this.name = name
                    this.file = file
                    this.fileName = fileName
                    this.contentType = ContentType(contentType, Charset.forName("UTF-8"))
                }
            }
        } }, callbackWrapper::onResponse, callbackWrapper::onFailure)
    }

    class CallbackWrapper(val url: ServiceUrl, val callback: NetworkClient.Callback) {
        /**
         * Only IOException reaches the caller's onFailure. Any other Throwable is rethrown in
         * whatever context the HTTP client calls this handler, so the callback never sees it.
         */
        fun onFailure(e: Throwable) {
            when (e) {
                is IOException -> callback.onFailure(e)
                else -> throw e
            }
        }

        /**
         * Invalidation happens before the callback runs, so the callback already sees the
         * invalidated ServiceUrl. For example, 503 invalidates it, while 404 and 600 do not.
         */
        fun onResponse(response: Response<String>) {
            // Server errors invalidate the resolved service URL
            if (response.code in 500..599)
                url.invalidate()
            callback.onResponse(ResponseWrapper(url, response))
        }
    }
}
