package com.fenvevo.observabilitylib.core.exporter.tools

import android.util.Log
import com.fenvevo.observabilitylib.ObservabilityFactory
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.core.exporter.Exporter
import com.fenvevo.observabilitylib.tracking.event.LogEvent
import com.fenvevo.observabilitylib.tracking.event.LogLevel
import com.fenvevo.observabilitylib.tracking.exception.LogException
import com.fenvevo.observabilitylib.tracking.metric.LogMetric
import com.fenvevo.observabilitylib.tracking.trace.Span

/**
 * Stand-in for the observability library: writes every record to Logcat, when the set-up was made
 * with debugging on.
 */
class ConsoleExporter : Exporter {

    override fun exportEvent(source: String, event: LogEvent) =
        write(if (event.level == LogLevel.ERROR) Log.ERROR else Log.INFO, source, "event ${event.name} ${event.parameters.text()}")

    override fun exportMetric(source: String, metric: LogMetric) =
        write(Log.INFO, source, "metric ${metric.name} ${metric.parameters.text()}")

    override fun exportException(source: String, exception: LogException) =
        write(Log.ERROR, source, "exception ${exception.name} ${exception.parameters.text()}: ${exception.exception}")

    override fun spanEnded(span: Span) =
        write(Log.INFO, span.source, "span ${span.name} ${span.durationMillis} ms ${span.parameters.text()}")

    private fun write(priority: Int, source: String, message: String) {
        if (ObservabilityFactory.isDebugEnabled) {
            Log.println(priority, "Observability/$source", message)
        }
    }

    private fun Map<String, LogParameterValue>.text() = entries.joinToString(prefix = "{", postfix = "}") { "${it.key}=${it.value.rawValue}" }
}
