/*
 * Adapts a string-bodied library response to NetworkClient.Response by delegating each accessor to
 * it.
 */
package com.torlatro.sdk.commons.network

class ResponseWrapper(
    private val url: ServiceUrl?,
    private val response: com.zalsavel.android.net.Response<String>
) : NetworkClient.Response {
    override fun body(): String? {
        return response.body
    }

    override fun errorBody(): String? {
        return response.errorBody
    }

    override fun isSuccessful(): Boolean {
        return response.isSuccessful
    }

    override fun getCode(): Int = response.code

    override fun invalidateUrl() {
        // Invalidates the ServiceUrl this response came from; does nothing when url is null.
        url?.invalidate()
    }
}
