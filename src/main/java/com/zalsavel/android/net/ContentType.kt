/*
 * Pairs a media type with an optional charset and precomputes the header text.
 */
package com.zalsavel.android.net

import java.nio.charset.Charset

/**
 * A media type with an optional charset; [displayName] is the Content-Type header value.
 */
class ContentType(val mediaType: String, val charset: Charset? = null) {

    /**
     * For example, TEXT_PLAIN_UTF_8 gives "text/plain; charset=UTF-8" and APPLICATION_OCTET_STREAM
     * gives just "application/octet-stream".
     */
    val displayName: String = if (charset == null) mediaType else "$mediaType; charset=${charset.name()}"

    override fun toString() = displayName

    companion object {
        val TEXT_PLAIN_UTF_8 = ContentType("text/plain", Charsets.UTF_8)
        val APPLICATION_OCTET_STREAM = ContentType("application/octet-stream")
        val FORM_URL_ENCODED = ContentType("application/x-www-form-urlencoded")
        val APPLICATION_JSON = ContentType("application/json", Charsets.UTF_8)
    }
}
