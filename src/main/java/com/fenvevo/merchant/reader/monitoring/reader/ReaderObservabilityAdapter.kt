/*
 * Forwards reader events, exceptions and metrics to an injected ObservabilityProvider, and builds
 * a firmware download event from the saved reader type, the step and the elapsed time. Event and
 * metric tag values pass through observabilityStringValueOrEmpty before being wrapped in LogEvent
 * or LogMetric. logFirmwareDownloadEvent goes through logEvent, so its tags take the same path.
 */
package com.fenvevo.merchant.reader.monitoring.reader

import com.fenvevo.base.analytics.observability.observabilityStringValueOrEmpty
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager
import com.fenvevo.observabilitylib.ObservabilityProvider
import com.fenvevo.observabilitylib.tracking.event.LogEvent
import com.fenvevo.observabilitylib.tracking.exception.LogException
import com.fenvevo.observabilitylib.tracking.metric.LogMetric
import javax.inject.Inject
import logging.Logger

class ReaderObservabilityAdapter @Inject constructor(
    @ReaderObservability private val observabilityProvider: ObservabilityProvider,
    private val readerPreferencesManager: ReaderPreferencesManager,
) : ReaderObservabilityAdapterApi {
    override fun logEvent(
        name: String,
        tags: Map<String, String?>,
    ) {
        observabilityProvider.eventLogger.logEventSupport(
            LogEvent(
                name,
                tags.mapValues { observabilityStringValueOrEmpty(it.value) },
            ),
        )
    }

    /**
     * Writes the message to the local Logger and also wraps it in an IllegalStateException, so the
     * exception logger receives a throwable even though nothing was thrown.
     */
    override fun logException(message: String) {
        Logger.exception(message)
        observabilityProvider.exceptionLogger.logExceptionSupport(
            LogException(exception = IllegalStateException(message)),
        )
    }

    override fun logFirmwareDownloadEvent(
        step: Step,
        startDownloadTime: Long?,
    ) {
        // Throws NullPointerException when no reader type has been saved, so a reader type must be
        // stored before this is called.
        val savedReaderType = readerPreferencesManager.savedReaderType!!
        val downloadTime = startDownloadTime?.let {
            val duration = System.currentTimeMillis() - it
            // Adding 500 ms before the integer division rounds to the nearest second: 1499 ms
            // gives 1999 / 1000 = 1, and 1500 ms gives 2000 / 1000 = 2.
            val durationInSeconds = (duration + 500).toInt() / 1000
            sanitizeDownloadTime(durationInSeconds).toString()
        }
        logEvent(
            EVENT_DOWNLOAD_FIRMWARE,
            buildMap {
                put(READER_TYPE, savedReaderType.name)
                // When no start time is passed, the download_time tag is left out of the map
                // entirely.
                downloadTime?.let {
                    put(DOWNLOAD_TIME, it)
                }
                put(STEP, step.name)
            },
        )
    }

    private fun sanitizeDownloadTime(downloadTime: Int): Int {
        // Caps the value at 60 seconds, so a 95-second download is logged as 60.
        return downloadTime.coerceAtMost(MAX_DOWNLOAD_TIME_IN_SECOND)
    }

    companion object {
        private const val STEP = "step"
        const val READER_TYPE = "reader_type"
        private const val EVENT_DOWNLOAD_FIRMWARE = "download_firmware"
        private const val DOWNLOAD_TIME = "download_time"
        private const val MAX_DOWNLOAD_TIME_IN_SECOND = 60
    }

    override fun logMetric(
        name: String,
        tags: Map<String, String?>,
    ) {
        observabilityProvider.metricLogger.logMetricSupport(
            LogMetric(name, tags.mapValues { observabilityStringValueOrEmpty(it.value) }),
        )
    }
}
