/*
 * Wraps an ordered URL list with value equality; order matters for equals.
 */
package com.zalsavel.android.auth.model

import com.zalsavel.android.net.HttpUrl

/**
 * The base URLs of one backend service, preferred first.
 */
class ServiceUrls private constructor(val urls: List<HttpUrl>) {

    override fun equals(other: Any?) = other is ServiceUrls && other.urls == urls
    override fun hashCode() = urls.hashCode()
    override fun toString() = "ServiceUrls($urls)"

    companion object {
        fun create(urls: List<HttpUrl>): ServiceUrls {
            // Because the constructor is private, this check means every instance holds at least
            // one URL; an empty list throws IllegalArgumentException.
            require(urls.isNotEmpty()) { "A service needs at least one URL" }
            return ServiceUrls(urls)
        }
    }
}
