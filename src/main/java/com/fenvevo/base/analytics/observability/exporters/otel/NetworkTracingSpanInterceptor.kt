/*
 * Lets outgoing OkHttp requests join the trace of the currently active span. The controller's
 * active span is searched for its first OpenTelemetry third-party span, and that span is placed in
 * a context. The SDK's propagators write this context into the request headers before the request
 * proceeds under it. With no active span or no matching span, the original request proceeds
 * unchanged; with no SDK, the copied request proceeds without trace headers.
 */
package com.fenvevo.base.analytics.observability.exporters.otel

import com.fenvevo.base.analytics.observability.domain.AppObservabilityHealthObservability
import com.fenvevo.base.analytics.observability.exporters.otel.span.NetworkTracingSpanController
import com.fenvevo.observabilitylib.ObservabilityProvider
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.instrumentation.span.OtelThirdPartySpan
import com.fenvevo.observabilitylib.tracking.exception.LogException
import io.opentelemetry.context.Context
import io.opentelemetry.context.propagation.TextMapSetter
import io.opentelemetry.sdk.OpenTelemetrySdk
import java.io.IOException
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

// Interceptor used to add the active span's trace context to the headers of the network request
class NetworkTracingSpanInterceptor @Inject constructor(
    private val networkTracingSpanController: NetworkTracingSpanController,
    private val openTelemetrySdk: OpenTelemetrySdk?,
    @AppObservabilityHealthObservability private val observabilityProvider: ObservabilityProvider,
) : Interceptor {

    private val textMapSetter: TextMapSetter<Request.Builder> = object : TextMapSetter<Request.Builder> {
        override fun set(carrier: Request.Builder?, key: String, value: String) {
            // Writes each propagated field as a header, replacing any existing value; a null
            // carrier is ignored.
            carrier?.header(key, value) ?: return
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return try {
            // Every step is null-safe, so a missing span at any level turns the whole expression
            // into null.
            networkTracingSpanController.activeSpan()?.thirdPartySpans?.filterIsInstance<OtelThirdPartySpan>()
                ?.firstOrNull()
                ?.span
                ?.let {
                    Context.current().with(it)
                }
                ?.let { context ->
                    val requestWithProperties = request.newBuilder()
                    openTelemetrySdk
                        ?.propagators
                        ?.textMapPropagator
                        ?.inject(context, requestWithProperties, textMapSetter)
                    // Making the context current for the duration of proceed lets code further
                    // down the chain see the span, and the finally closes the scope even when
                    // proceed throws.
                    val scope = context.makeCurrent()
                    try {
                        chain.proceed(requestWithProperties.build())
                    } finally {
                        scope.close()
                    }
                }
        } catch (e: IOException) {
            // IO failures are rethrown as they are, so callers see normal network errors instead
            // of a logged fallback.
            throw e
        } catch (e: Exception) {
            // Any other exception is logged with the URL, exception class and message (empty if absent).
            // The null below then falls back to the untouched request.
            observabilityProvider.exceptionLogger
                .logExceptionSupport(
                    LogException(
                        "network_trace",
                        e,
                        mapOf(
                            "url" to LogParameterValue.StringLiteral(request.url.toString()),
                            "error" to LogParameterValue.StringLiteral(e::class.java.simpleName),
                            "message" to LogParameterValue.StringLiteral(e.message.orEmpty()),
                        )
                    )
                )
            null
        } ?: chain.proceed(request)
    }
}
