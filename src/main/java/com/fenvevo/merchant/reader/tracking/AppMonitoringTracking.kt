/*
 * Static helpers that send app health events through the Analytics instance they are given.
 */
package com.fenvevo.merchant.reader.tracking

import com.fenvevo.analyticskit.Analytics
import com.fenvevo.base.analytics.util.trackEvent

/**
 * The app's health as analytics events.
 */
object AppMonitoringTracking {

    @JvmStatic
    fun trackCertificateExceptionCaught(analytics: Analytics, log: String) {
        // The caller's log text is sent as the exception parameter.
        analytics.trackEvent("certificate_exception_caught") { putString("exception", log) }
    }
}
