/*
 * Rewrites requests to placeholder service hosts into real URLs before they are sent. The host,
 * upper-cased, is the key asked of the service provider, and the first URL it lists becomes the
 * new base.
 */
package com.torlatro.sdk.interceptors

import com.torlatro.sdk.core.auth.ServiceProvider
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Only hosts that end in this suffix are rewritten.
 */
private const val SERVICE_HOST_SUFFIX = "_service"

/**
 * Sends a request addressed to a service's placeholder host, such as `https://qrc_service/venmo`,
 * to the URL that the [serviceProvider] lists for the merchant under the service's name
 * (`QRC_SERVICE`): the request's path and query are appended to it. Other hosts pass unchanged.
 */
class UserServiceInterceptor(private val serviceProvider: ServiceProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val host = request.url.host
        if (!host.endsWith(SERVICE_HOST_SUFFIX)) return chain.proceed(request)

        // Thrown as an IOException, so the call fails like any unreachable service.
        val serviceUrl = serviceProvider.getServiceUrls(host.uppercase())
            .getOrElse { throw IOException("No URL for the service $host", it) }
            .urls.first().url.trimEnd('/')
        // Example: path /venmo/x with query y=1, on a base that ends in a slash, gives the base
        // without its slash followed by /venmo/x?y=1. The placeholder's scheme and port are
        // dropped, and the method, headers and body are kept.
        val url = serviceUrl + request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: "")
        return chain.proceed(request.newBuilder().url(url.toHttpUrl()).build())
    }
}
