/*
 * A status, headers and either a typed body or an error string, linked to its request and to any
 * authenticator retry.
 */
package com.zalsavel.android.net

/**
 * A received response: [body] holds a 2xx body, [errorBody] the body of any other code.
 * [priorResponse] is the response that the authenticator answered with this request.
 */
class Response<out T> internal constructor(
    val code: Int,
    val body: T?,
    val errorBody: String?,
    _headers: Map<String, List<String>>,
    val request: Request,
    val priorResponse: Response<String>?
) {
    val headers: Map<String, List<String>> = _headers

    /**
     * For example, 204 counts as successful and 304 does not.
     */
    val isSuccessful: Boolean get() = code in 200..299
}
