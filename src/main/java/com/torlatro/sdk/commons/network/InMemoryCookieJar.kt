/*
 * Keeps cookies in a plain map for the life of the object, keyed by whatever string the caller
 * passes, and persists nothing; each save replaces the whole list under that key.
 */
package com.torlatro.sdk.commons.network

import com.zalsavel.android.net.CookiesStorage
import com.zalsavel.android.net.HttpCookie

internal class InMemoryCookieJar : NetworkClient.CookieJar, CookiesStorage {
    private val cookies: MutableMap<String, List<HttpCookie>> = mutableMapOf()

    override fun get(key: String): List<HttpCookie> {
        return cookies[key] ?: emptyList()
    }

    override fun save(key: String, cookies: List<HttpCookie>) {
        this.cookies[key] = cookies
    }
}
