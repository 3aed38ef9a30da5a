/*
 * Holds OkHttp cookies in memory, grouped by request host only, so the path, port and scheme of
 * the URL do not separate them.
 */
package com.torlatro.sdk.commons.network

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

internal class InMemoryCookieJar2 : CookieJar {
    private val cookies: MutableMap<String, List<Cookie>> = mutableMapOf()

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return cookies[url.toUrl().host]
            ?: ArrayList()
    }

    override fun saveFromResponse(
        url: HttpUrl,
        cookies: List<Cookie>
    ) {
        // Each response replaces the host's stored list rather than merging into it.
        this.cookies[url.toUrl().host] = cookies
    }

}
