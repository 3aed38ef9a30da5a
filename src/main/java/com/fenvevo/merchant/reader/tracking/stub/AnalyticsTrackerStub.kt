/*
 * Analytics that only writes each event's name and its parameters to the debug log.
 */
package com.fenvevo.merchant.reader.tracking.stub

import android.os.Bundle
import com.fenvevo.analyticskit.Analytics
import javax.inject.Inject
import logging.Logger

/**
 * The analytics of the SDK flavour, which sends to no analytics service: each event is written to
 * the log only.
 */
class AnalyticsTrackerStub @Inject constructor() : Analytics {
    override fun trackEvent(eventName: String, params: Bundle?) {
        // Every key is read into a map so the log line shows each pair, and a null params logs as
        // an empty map.
        Logger.debug("Analytics event $eventName: ${params?.keySet()?.associateWith { params.get(it) }.orEmpty()}")
    }
}
