/*
 * Adapts a CookiesStorage to java.net.CookieStore by buffering cookies per host in add and writing
 * them to storage only when commit is called. add sorts each incoming cookie into a list of names
 * to delete, if it has expired, or a list of cookies to keep. commit merges both lists into what
 * storage already holds for that host and saves the result. get reads storage directly, so cookies
 * added but not yet committed are not returned.
 */
package com.zalsavel.android.net

import java.net.CookieStore
import java.net.URI

internal class CookiesStorageWrapper(private val storage: CookiesStorage) : CookieStore {

    // Per host: names of cookies to delete and cookies to store on the next commit
    private val cookieMap: MutableMap<String, Pair<MutableList<String>, MutableList<HttpCookie>>> = mutableMapOf()

    // A positive max age in seconds becomes an absolute expiry time in milliseconds
    private fun java.net.HttpCookie.toHttpCookie() = HttpCookie(
        name = name,
        value = value,
        expires = if (maxAge <= 0) maxAge else System.currentTimeMillis() + maxAge * 1000,
        domain = domain,
        path = path,
        secure = secure
    )

    override fun add(uri: URI, cookie: java.net.HttpCookie) {

        // Cookies are grouped by the request URI's host, not by the cookie's own domain attribute.
        val pair = cookieMap.getOrPut(uri.host) { Pair(mutableListOf(), mutableListOf<HttpCookie>()) }
        // A server deleting a cookie, for example with max-age 0, arrives as an expired cookie, so
        // only its name is recorded for removal.
        if (cookie.hasExpired()) {
            pair.first.add(cookie.name)
        } else {
            pair.second.add(cookie.toHttpCookie())
        }
    }

    fun commit() {
        cookieMap.forEach { (domain, pair) ->

            val cookiesMap = storage.get(domain)
                .filterNot { it.hasExpired }
                .map { it.name to it }
                .toMap().toMutableMap()

            // Deletions run before additions, so a name that is both deleted and re-added in one
            // batch ends up stored with the new cookie.
            pair.first.forEach { cookiesMap.remove(it) }

            // The map is keyed by name, so a later cookie replaces an earlier one with the same
            // name regardless of path.
            cookiesMap += pair.second.mapNotNull {
                when (it.hasExpired) {
                    true -> null
                    else -> it.name to it
                }
            }

            // The saved list also drops stored cookies that had expired, because they were
            // filtered out when the map was built.
            storage.save(domain, cookiesMap.values.toList())
        }
    }

    override fun get(uri: URI): MutableList<java.net.HttpCookie> {
        return storage.get(uri.host)
            .filterNot { it.hasExpired }
            .map { it.toNetCookie() }
            .toMutableList()
    }

    override fun getCookies(): MutableList<java.net.HttpCookie> {
        throw AssertionError("Current implementation should never call this method")
    }

    override fun getURIs(): MutableList<URI> {
        throw AssertionError("Current implementation should never call this method")
    }

    override fun remove(uri: URI?, cookie: java.net.HttpCookie): Boolean {
        throw AssertionError("Current implementation should never call this method")
    }

    override fun removeAll(): Boolean {
        throw AssertionError("Current implementation should never call this method")
    }
}
