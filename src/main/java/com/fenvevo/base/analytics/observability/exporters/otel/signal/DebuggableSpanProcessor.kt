/*
 * Decorator around a SpanProcessor that logs span names at start and end; the delegation clause
 * forwards every other member, such as shutdown and forceFlush, straight to the delegate.
 */
package com.fenvevo.base.analytics.observability.exporters.otel.signal

import io.opentelemetry.context.Context
import io.opentelemetry.sdk.trace.ReadWriteSpan
import io.opentelemetry.sdk.trace.ReadableSpan
import io.opentelemetry.sdk.trace.SpanProcessor
import logging.Logger

/**
 * Hands spans on to [delegate] and logs each one that starts and ends.
 */
class DebuggableSpanProcessor(private val delegate: SpanProcessor) : SpanProcessor by delegate {

    override fun onStart(parentContext: Context, span: ReadWriteSpan) {
        Logger.debug("OpenTelemetry span started: ${span.name}")
        // Logged before the delegate runs, so the start line appears even if the delegate then
        // throws.
        delegate.onStart(parentContext, span)
    }

    override fun onEnd(span: ReadableSpan) {
        Logger.debug("OpenTelemetry span ended: ${span.name}")
        delegate.onEnd(span)
    }
}
