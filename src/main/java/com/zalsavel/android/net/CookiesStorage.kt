/*
 * A keyed get/save store for lists of cookies.
 */
package com.zalsavel.android.net

/**
 * Keeps the cookies of each host between requests.
 */
interface CookiesStorage {
    fun get(key: String): List<HttpCookie>
    fun save(key: String, cookies: List<HttpCookie>)
}
