/*
 * The request methods the client supports, with their wire names.
 */
package com.zalsavel.android.net

enum class HttpMethod(val value: String) {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
    DELETE("DELETE")
}
