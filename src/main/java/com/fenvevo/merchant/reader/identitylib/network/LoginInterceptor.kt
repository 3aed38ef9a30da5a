/*
 * An OkHttp interceptor that removes any Authorization header from each request before sending it
 * on down the chain.
 */
package com.fenvevo.merchant.reader.identitylib.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * A login request carries credentials, never the token of an earlier session.
 */
class LoginInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().removeHeader("Authorization").build())
}
