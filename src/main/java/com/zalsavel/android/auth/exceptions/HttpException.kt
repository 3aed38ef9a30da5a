package com.zalsavel.android.auth.exceptions

/**
 * A backend call answered with the non-2xx status [code].
 */
class HttpException(val code: Int, val errorBody: String?) : RuntimeException("HTTP status $code")
