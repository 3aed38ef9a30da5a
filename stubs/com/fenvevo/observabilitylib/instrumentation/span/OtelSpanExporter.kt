package com.fenvevo.observabilitylib.instrumentation.span

import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.core.exporter.Exporter
import com.fenvevo.observabilitylib.tracking.trace.Span
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context

/**
 * Stand-in for the observability library: the OpenTelemetry span that mirrors one [Span].
 */
class OtelThirdPartySpan(val span: io.opentelemetry.api.trace.Span)

/**
 * Stand-in for the observability library: mirrors each [Span] as an OpenTelemetry span of
 * [tracer] (a child of its parent's), started and ended with it, carrying its parameters as
 * attributes.
 */
class OtelSpanExporter(private val tracer: Tracer) : Exporter {

    override fun spanStarted(span: Span) {
        val builder = tracer.spanBuilder(span.name)
        span.parent?.otelSpan()?.let { builder.setParent(Context.current().with(it)) }
        span.thirdPartySpans.add(OtelThirdPartySpan(builder.startSpan()))
    }

    override fun spanEnded(span: Span) {
        val otelSpan = span.otelSpan() ?: return
        span.parameters.forEach { (key, value) ->
            when (value) {
                is LogParameterValue.BooleanLiteral -> otelSpan.setAttribute(key, value.value)
                is LogParameterValue.IntLiteral -> otelSpan.setAttribute(key, value.value)
                is LogParameterValue.LongLiteral -> otelSpan.setAttribute(key, value.value)
                is LogParameterValue.FloatLiteral -> otelSpan.setAttribute(key, value.value)
                is LogParameterValue.DoubleLiteral -> otelSpan.setAttribute(key, value.value)
                else -> otelSpan.setAttribute(key, value.rawValue)
            }
        }
        otelSpan.end()
    }

    private fun Span.otelSpan() = thirdPartySpans.filterIsInstance<OtelThirdPartySpan>().firstOrNull()?.span
}
