/*
 * A cookie with an absolute expiry, convertible to java.net.HttpCookie.
 */
package com.zalsavel.android.net

/**
 * A stored cookie. [expires] is an absolute time in milliseconds, or negative for a session cookie.
 */
data class HttpCookie(
    val name: String,
    val value: String,
    val expires: Long,
    val domain: String?,
    val path: String?,
    val secure: Boolean
) {
    val hasExpired: Boolean get() = expires >= 0 && expires <= System.currentTimeMillis()

    internal fun toNetCookie() = java.net.HttpCookie(name, value).also {
        // Converts to seconds remaining, floored at 0: 90_500 ms ahead gives 90 and a past time
        // gives 0, while a session cookie gets -1.
        it.maxAge = if (expires < 0) -1 else maxOf(0, (expires - System.currentTimeMillis()) / 1000)
        it.domain = domain
        it.path = path
        it.secure = secure
        it.version = 0
    }
}
