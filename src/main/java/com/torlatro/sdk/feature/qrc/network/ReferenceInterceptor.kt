/*
 * Adds an X-Payment-Reference header with the given reference to every request passing through the
 * chain, replacing any existing value.
 */
package com.torlatro.sdk.feature.qrc.network

import okhttp3.Interceptor
import okhttp3.Response

internal class ReferenceInterceptor(
    private val reference: String,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("X-Payment-Reference", reference)
                .build()
        )
}
