/*
 * Implements ReaderObservabilityAdapterApi with methods that discard every call, so code that
 * depends on the interface can run without sending events, exceptions or metrics.
 */
package com.fenvevo.merchant.reader.monitoring.reader.stub

import com.fenvevo.merchant.reader.monitoring.reader.ReaderObservabilityAdapterApi
import com.fenvevo.merchant.reader.monitoring.reader.Step
import javax.inject.Inject

class ReaderObservabilityAdapterStub @Inject constructor() : ReaderObservabilityAdapterApi {
    override fun logEvent(
        name: String,
        tags: Map<String, String?>,
    ) {
        // do nothing
    }

    override fun logException(message: String) {
        // do nothing
    }

    /**
     * Never reads the saved reader type, so it cannot fail when no reader type is stored.
     */
    override fun logFirmwareDownloadEvent(
        step: Step,
        startDownloadTime: Long?,
    ) {
        // do nothing
    }

    override fun logMetric(
        name: String,
        tags: Map<String, String?>,
    ) {
    }
}
