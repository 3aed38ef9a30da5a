/*
 * Changes the builder in place, so it has to run before the builder's build call to affect the
 * client.
 */
package com.fenvevo.base.analytics.observability.exporters.otel

import okhttp3.OkHttpClient

interface OtelOkhttpFactory {
    /** Adds the tracing interceptors to [builder] when OpenTelemetry is on. */
    fun configureOtelInterceptor(builder: OkHttpClient.Builder)
}
