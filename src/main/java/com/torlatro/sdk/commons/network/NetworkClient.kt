/*
 * Defines a client contract for sending a JSON string or parameter map to a path, optionally with
 * connection and read timeouts, or uploading a file. Each call reports back through a Callback,
 * either an IOException or a Response.
 */
package com.torlatro.sdk.commons.network

import java.io.File
import java.io.IOException
import okhttp3.Cookie

interface NetworkClient {
    fun request(path: String, json: String, callback: Callback)
    fun request(path: String, params: Map<String, String>, callback: Callback)
    fun request(path: String, json: String, callback: Callback, connectionTimeout: Long, readTimeout: Long)
    fun request(path: String, params: Map<String, String>, callback: Callback, connectionTimeout: Long, readTimeout: Long)
    fun getCookiesForRequest(path: String): List<Cookie>
    /**
     * When no fileName is passed, the file's own name is used.
     */
    fun upload(path: String, name: String, file: File, contentType: String, fileName: String = file.name, callback: Callback)

    fun getLocalClientSessionId(): String

    interface Callback {
        @Throws(IOException::class)
        fun onFailure(e: IOException?)
        fun onResponse(response: Response)
    }

    interface Response {
        @Throws(IOException::class)
        fun body(): String?
        @Throws(IOException::class)
        fun errorBody(): String?
        fun isSuccessful(): Boolean
        @Throws(IOException::class)
        fun getCode(): Int
        fun invalidateUrl()
    }

    interface CookieJar
}
