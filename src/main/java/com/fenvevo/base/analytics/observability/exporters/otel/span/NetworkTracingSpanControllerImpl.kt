/*
 * Tracks active spans as a singleton stack. activeSpan returns the most recently activated span
 * that is still present, and deactivate can remove a span from any position.
 */
package com.fenvevo.base.analytics.observability.exporters.otel.span

import com.fenvevo.observabilitylib.tracking.trace.Span
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NetworkTracingSpanControllerImpl @Inject constructor() :
    NetworkTracingSpanController {

    private val activeSpans: MutableList<Span> = mutableListOf()
    override fun activate(span: Span) {
        activeSpans.add(span)
    }

    override fun activeSpan(): Span? {
        return activeSpans.lastOrNull()
    }

    override fun deactivate(span: Span) {
        // Removes only the first equal occurrence, so a span activated twice stays active once.
        activeSpans.remove(span)
    }
}
