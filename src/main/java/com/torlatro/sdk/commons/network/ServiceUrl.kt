/*
 * Caches one service's URL list, fetching it on first use and dropping it on request, and joins
 * its first URL with request paths.
 */
package com.torlatro.sdk.commons.network

import com.torlatro.sdk.core.auth.ServiceProvider
import com.zalsavel.android.auth.model.ServiceUrls

/**
 * The base URL of one backend service, asked of the [ServiceProvider] on first use and kept until
 * [invalidate].
 */
class ServiceUrl(private val service: String, private val serviceProvider: ServiceProvider) {
    /**
     * Volatile, so a list cached on one thread is seen by the others; two first calls at once may
     * both fetch it.
     */
    @Volatile
    private var urls: ServiceUrls? = null

    /**
     * The service's preferred URL with [path] appended; throws when the provider has none.
     */
    fun url(path: String): String {
        val urls = urls ?: serviceProvider.getServiceUrls(service).getOrThrow().also { urls = it }
        // Exactly one slash joins the parts: "base/" and "/pay" give "base/pay".
        return urls.urls.first().url.trimEnd('/') + "/" + path.trimStart('/')
    }

    /**
     * The next [url] asks the provider again.
     */
    fun invalidate() {
        urls = null
    }
}
