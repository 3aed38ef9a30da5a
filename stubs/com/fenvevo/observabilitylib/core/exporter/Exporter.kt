package com.fenvevo.observabilitylib.core.exporter

import com.fenvevo.observabilitylib.tracking.event.LogEvent
import com.fenvevo.observabilitylib.tracking.exception.LogException
import com.fenvevo.observabilitylib.tracking.metric.LogMetric
import com.fenvevo.observabilitylib.tracking.trace.Span

/**
 * Stand-in for the observability library: where the records go once the modifiers' parameters are
 * added. An exporter handles the kinds it overrides and ignores the rest.
 */
interface Exporter {
    fun exportEvent(source: String, event: LogEvent) {}

    fun exportMetric(source: String, metric: LogMetric) {}

    fun exportException(source: String, exception: LogException) {}

    fun spanStarted(span: Span) {}

    fun spanEnded(span: Span) {}
}
