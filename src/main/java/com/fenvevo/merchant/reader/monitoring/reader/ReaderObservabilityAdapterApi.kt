/*
 * Declares what the reader reports: named events and metrics with tags whose values may be null,
 * exception messages, and the steps of a firmware download.
 */
package com.fenvevo.merchant.reader.monitoring.reader

/**
 * The card reader's events, metrics and exceptions, sent to the reader observability source.
 */
interface ReaderObservabilityAdapterApi {
    fun logEvent(name: String, tags: Map<String, String?>)

    fun logException(message: String)

    fun logFirmwareDownloadEvent(step: Step, startDownloadTime: Long?)

    fun logMetric(name: String, tags: Map<String, String?>)
}
