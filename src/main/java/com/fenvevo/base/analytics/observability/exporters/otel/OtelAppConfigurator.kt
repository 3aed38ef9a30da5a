/*
 * Builds the app's OpenTelemetry SDK when the remote flag is on and returns null otherwise. The
 * SDK gets W3C trace-context propagation and a tracer provider. Its spans pass through a batching
 * processor to an OTLP/HTTP exporter, and each of these is wrapped in a debuggable variant. The
 * exporter targets the environment's collector URL and sends a Basic authorization header taken
 * from cached remote config. The built SDK is also registered as the global instance.
 */
package com.fenvevo.base.analytics.observability.exporters.otel

import com.fenvevo.analyticskit.RemoteConfig
import com.fenvevo.base.analytics.observability.exporters.otel.signal.DebuggableSpanExporter
import com.fenvevo.base.analytics.observability.exporters.otel.signal.DebuggableSpanProcessor
import com.fenvevo.base.common.environment.EnvironmentHandler
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator
import io.opentelemetry.context.propagation.ContextPropagators
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.OpenTelemetrySdkBuilder
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.SpanProcessor
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor
import io.opentelemetry.sdk.trace.export.SpanExporter
import javax.inject.Inject

class OtelAppConfigurator @Inject constructor(
    private val environmentHandler: EnvironmentHandler,
    private val remoteConfig: RemoteConfig,
) : OtelConfigurator {

    /**
     * The cached remote value is appended as it is, so a stored key k yields the header value
     * "Basic k".
     */
    private fun getOtelAuthHeader(): String =
        OTEL_COLLECTOR_AUTH_VALUE_PREFIX + remoteConfig.cachedStringForIdentifier(
            OTEL_FIREBASE_AUTH_HEADER
        )

    private fun setContextPropagator(builder: OpenTelemetrySdkBuilder) {
        builder.setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
    }

    private fun setTracerProvider(builder: OpenTelemetrySdkBuilder) {
        // For a collector URL u, the exporter posts to u/v1/traces; the URL and the auth header
        // are read each time this runs.
        val spanExporter: SpanExporter = DebuggableSpanExporter(
            OtlpHttpSpanExporter.builder()
                .addHeader(OTEL_COLLECTOR_AUTH_HEADER_NAME, getOtelAuthHeader())
                .setEndpoint(environmentHandler.otelCollectorUrl + "/" + OTEL_COLLECTOR_ENDPOINT_PATH)
                .build(),
        )
        val spanProcessor: SpanProcessor = DebuggableSpanProcessor(
            BatchSpanProcessor.builder(spanExporter)
                .build(),
        )
        // The tracer provider carries only this one processor.
        val tracerProvider: SdkTracerProvider = SdkTracerProvider.builder()
            .addSpanProcessor(spanProcessor)
            .build()
        builder.setTracerProvider(tracerProvider)
    }

    /**
     * The propagator and the tracer provider must be set on the builder before
     * buildAndRegisterGlobal is called.
     */
    override fun getOtelSDK(): OpenTelemetrySdk? {
        return if (remoteConfig.boolForIdentifier("open_telemetry_enabled")) {
            val builder = OpenTelemetrySdk.builder()
            setContextPropagator(builder)
            setTracerProvider(builder)
            builder.buildAndRegisterGlobal()
        } else {
            null
        }
    }

    companion object {
        private const val OTEL_COLLECTOR_ENDPOINT_PATH = "v1/traces"
        private const val OTEL_COLLECTOR_AUTH_HEADER_NAME = "Authorization"
        private const val OTEL_COLLECTOR_AUTH_VALUE_PREFIX = "Basic "
        private const val OTEL_FIREBASE_AUTH_HEADER = "otel_network_tracing_auth_key"
    }
}
