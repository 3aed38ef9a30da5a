package com.torlatro.sdk.feature.qrc.network

import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response

internal class TraceInterceptor(
    uuid: UUID,
) : Interceptor {
    /**
     * Encoded once at construction, so every request sends the same value.
     */
    private val trace: String = uuid.toEncoded()
    override fun intercept(chain: Interceptor.Chain): Response = chain.a(
        chain.d().i()
            .h(TRANCE_ID, trace)
            .b()
    )
}
