/*
 * Wraps java.net.URI for http(s) URLs: parse is the only way to create one and checks scheme and
 * host, and the builder adds query parameters by rebuilding the string and parsing it again.
 */
package com.zalsavel.android.net

import java.net.URI

/**
 * An absolute http or https URL.
 */
class HttpUrl private constructor(private val uri: URI) {

    val url: String get() = uri.toString()
    val scheme: String get() = uri.scheme
    val host: String get() = uri.host
    /**
     * Splits the raw path and drops empty parts: "/a//b/" gives ["a", "b"], and segments stay
     * percent-encoded.
     */
    val pathSegments: List<String> get() = uri.rawPath.orEmpty().split("/").filter { it.isNotEmpty() }

    override fun equals(other: Any?) = other is HttpUrl && other.uri == uri
    override fun hashCode() = uri.hashCode()
    override fun toString() = url

    /**
     * Appends query parameters to a base URL; names and values are form-encoded.
     */
    class Builder(private val base: HttpUrl) {
        private val query = mutableListOf<Pair<String, String>>()

        fun queryParam(name: String, value: String) = apply { query += name.urlEncode() to value.urlEncode() }

        fun build(): HttpUrl {
            if (query.isEmpty()) return base
            val separator = if (base.uri.rawQuery == null) "?" else "&"
            return parse(base.url + separator + query.joinToString("&") { (name, value) -> "$name=$value" })
        }
    }

    companion object {
        /**
         * Throws IllegalArgumentException unless [url] is an absolute http or https URL with a host.
         */
        fun parse(url: String): HttpUrl {
            val uri = URI(url)
            require(uri.scheme == "http" || uri.scheme == "https") { "Not an http(s) URL: $url" }
            requireNotNull(uri.host) { "No host in $url" }
            return HttpUrl(uri)
        }
    }
}
