package com.fenvevo.observabilitylib.monitoring.pythia

import android.content.Context
import android.util.Log
import com.fenvevo.observabilitylib.core.exporter.Exporter
import com.fenvevo.observabilitylib.tracking.event.LogEvent
import com.fenvevo.observabilitylib.tracking.metric.LogMetric

/**
 * Stand-in for the observability library's exporter to its monitoring backend, a service that
 * can't be had here: nothing is sent; with debugging on, each event and metric it would send is
 * written to Logcat.
 */
class PythiaExporter private constructor(private val isDebugEnabled: Boolean) : Exporter {

    override fun exportEvent(source: String, event: LogEvent) = note("event ${event.name}")

    override fun exportMetric(source: String, metric: LogMetric) = note("metric ${metric.name}")

    private fun note(what: String) {
        if (isDebugEnabled) {
            Log.d(TAG, "not sent (no monitoring backend): $what")
        }
    }

    companion object {
        private const val TAG = "PythiaExporter"

        fun createAndStart(context: Context, isDebugEnabled: Boolean): PythiaExporter = PythiaExporter(isDebugEnabled)
    }
}
