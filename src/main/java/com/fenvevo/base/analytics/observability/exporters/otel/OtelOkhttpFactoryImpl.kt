/*
 * Attaches OpenTelemetry OkHttp instrumentation to a client builder, but only when the remote flag
 * open_telemetry_enabled is on and an SDK was injected. The telemetry object is built once. The
 * flag is read again on every configure call.
 */
package com.fenvevo.base.analytics.observability.exporters.otel

import com.fenvevo.analyticskit.RemoteConfig
import io.opentelemetry.instrumentation.okhttp.v3_0.OkHttpTelemetry
import io.opentelemetry.sdk.OpenTelemetrySdk
import javax.inject.Inject
import okhttp3.OkHttpClient

class OtelOkhttpFactoryImpl @Inject constructor(
    private val otelHttpCustomAttributesExtractor: OtelHttpCustomAttributesExtractor,
    private val remoteConfig: RemoteConfig,
    private val openTelemetrySdk: OpenTelemetrySdk?,
    private val networkTracingSpanInterceptor: NetworkTracingSpanInterceptor
) : OtelOkhttpFactory {

    /**
     * Stays null when no OpenTelemetrySdk was provided, so configureOtelInterceptor then adds
     * nothing even with the flag on.
     */
    private val okHttpTelemetry: OkHttpTelemetry? by lazy {
        openTelemetrySdk?.let {
            OkHttpTelemetry.builder(it)
                .addAttributesExtractor(otelHttpCustomAttributesExtractor)
                .build()
        }
    }

    override fun configureOtelInterceptor(builder: OkHttpClient.Builder) {
        if (remoteConfig.boolForIdentifier("open_telemetry_enabled")) {
            okHttpTelemetry?.let {
                builder.addInterceptor(it.newInterceptor())

                // Index 0 puts the span interceptor ahead of every application interceptor already
                // on the builder, including the telemetry one added just above.
                builder.interceptors().add(0, networkTracingSpanInterceptor)
            }
        }
    }
}
