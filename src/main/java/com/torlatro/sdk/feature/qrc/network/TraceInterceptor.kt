/*
 * Stamps every request with a trace header holding the UUID, encoded once at construction, and
 * replaces any existing value of that header.
 */
package com.torlatro.sdk.feature.qrc.network

import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response

internal class TraceInterceptor(
    uuid: UUID,
) : Interceptor {
    private val trace: String = uuid.toEncoded()
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header(TRANCE_ID, trace)
            .build()
    )
}
