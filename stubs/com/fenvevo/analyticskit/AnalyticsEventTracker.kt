package com.fenvevo.analyticskit

import android.os.Bundle

/**
 * Stand-in for the analytics kit library (not in this repository, served by no registry): sends a
 * named event with its parameters to the analytics services.
 */
interface AnalyticsEventTracker {
    fun trackEvent(eventName: String, params: Bundle?)
}

/**
 * Stand-in for the analytics kit library: the app's analytics.
 */
interface Analytics : AnalyticsEventTracker
