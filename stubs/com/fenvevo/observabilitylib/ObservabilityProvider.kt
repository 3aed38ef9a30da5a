package com.fenvevo.observabilitylib

import com.fenvevo.observabilitylib.core.exporter.Exporter
import com.fenvevo.observabilitylib.core.modifier.EventModifier
import com.fenvevo.observabilitylib.core.modifier.ExceptionModifier
import com.fenvevo.observabilitylib.core.modifier.MetricModifier
import com.fenvevo.observabilitylib.core.modifier.Modifier
import com.fenvevo.observabilitylib.core.modifier.TraceModifier
import com.fenvevo.observabilitylib.tracking.event.LogEvent
import com.fenvevo.observabilitylib.tracking.exception.LogException
import com.fenvevo.observabilitylib.tracking.metric.LogMetric
import com.fenvevo.observabilitylib.tracking.trace.Span
import com.fenvevo.observabilitylib.tracking.trace.Tracer

/**
 * Stand-in for the observability library (not in this repository, served by no registry): the
 * loggers of one source. Each record gets the parameters of the modifiers of its kind, then its own
 * (its own win on a clash), and goes to every exporter of the current set-up
 * ([ObservabilityFactory.setUp]); before a set-up nothing is sent.
 */
class ObservabilityProvider internal constructor(val source: String) {

    inner class EventLogger {
        fun logEventSupport(event: LogEvent) {
            val modified = event.copy(parameters = modified<EventModifier>() + event.parameters)
            ObservabilityFactory.exporters.forEach { it.exportEvent(source, modified) }
        }
    }

    inner class MetricLogger {
        fun logMetricSupport(event: LogMetric) {
            val modified = event.copy(parameters = modified<MetricModifier>() + event.parameters)
            ObservabilityFactory.exporters.forEach { it.exportMetric(source, modified) }
        }
    }

    inner class ExceptionLogger {
        fun logExceptionSupport(exception: LogException) {
            val modified = exception.copy(parameters = modified<ExceptionModifier>() + exception.parameters)
            ObservabilityFactory.exporters.forEach { it.exportException(source, modified) }
        }
    }

    val eventLogger = EventLogger()

    val metricLogger = MetricLogger()

    val exceptionLogger = ExceptionLogger()

    val tracer = Tracer(
        source,
        object : Span.Listener {
            override fun started(span: Span) = ObservabilityFactory.exporters.forEach { it.spanStarted(span) }

            override fun ended(span: Span) {
                span.parameters = modified<TraceModifier>() + span.parameters
                ObservabilityFactory.exporters.forEach { it.spanEnded(span) }
            }
        },
    )

    private inline fun <reified T : Modifier> modified() =
        ObservabilityFactory.modifiers.filterIsInstance<T>().fold(emptyMap<String, com.fenvevo.observabilitylib.core.LogParameterValue>()) { all, modifier ->
            all + modifier.parameters
        }
}

/** Stand-in for the observability library: the set-up shared by all sources, and their providers. */
object ObservabilityFactory {

    @Volatile
    internal var modifiers: List<Modifier> = emptyList()
        private set

    @Volatile
    internal var exporters: List<Exporter> = emptyList()
        private set

    @Volatile
    var isDebugEnabled: Boolean = false
        private set

    private val providers = mutableMapOf<String, ObservabilityProvider>()

    /** Replaces the set-up of every source, including providers handed out before. */
    fun setUp(modifiers: List<Modifier>, exporters: List<Exporter>, isDebugEnabled: Boolean) {
        this.modifiers = modifiers
        this.exporters = exporters
        this.isDebugEnabled = isDebugEnabled
    }

    @Synchronized
    fun getProvider(source: String): ObservabilityProvider = providers.getOrPut(source) { ObservabilityProvider(source) }
}
