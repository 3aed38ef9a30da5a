/*
 * Register a span with activate, read the current one with activeSpan, which is null when there is
 * none, and remove it with deactivate.
 */
package com.fenvevo.base.analytics.observability.exporters.otel.span

import com.fenvevo.observabilitylib.tracking.trace.Span

/**
 * Keeps the spans whose trace context outgoing requests carry; the last activated is the active one.
 */
interface NetworkTracingSpanController {
    fun activate(span: Span)

    fun activeSpan(): Span?

    fun deactivate(span: Span)
}
