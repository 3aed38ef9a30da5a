/*
 * OkHttp interceptor that sets x-idempotency-id on every request to the UUID fixed at
 * construction, replacing any existing value.
 */
package com.torlatro.sdk.feature.qrc.network

import java.util.UUID

import okhttp3.Interceptor
import okhttp3.Response

internal class IdempotencyInterceptor(private val id: UUID) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("x-idempotency-id", "$id")
                .build()
        )
}
