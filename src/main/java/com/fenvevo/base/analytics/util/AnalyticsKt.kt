/*
 * Overloads that all funnel into the tracker's trackEvent(eventName, params). They take a bare
 * name, an AnalyticsEvent's name and params, a source and item pair, or a lambda that fills a
 * fresh Bundle.
 */
@file:JvmName("AnalyticsKt")

package com.fenvevo.base.analytics.util

import android.os.Bundle
import com.fenvevo.analyticskit.AnalyticsEventTracker

fun AnalyticsEventTracker.trackEvent(eventName: String) =
    trackEvent(eventName = eventName, params = null)

fun AnalyticsEventTracker.trackEvent(event: AnalyticsEvent) =
    trackEvent(eventName = event.name, params = event.params)

/**
 * Both strings are stored under the fixed keys "source" and "item".
 */
fun AnalyticsEventTracker.trackEvent(eventName: String, source: String, item: String) =
    trackEvent(
        eventName,
        Bundle().apply {
            param(PARAM_SOURCE, source)
            param(PARAM_ITEM, item)
        },
    )

/**
 * fillParams runs on a new, empty Bundle, so each call starts with no leftover parameters.
 */
fun AnalyticsEventTracker.trackEvent(eventName: String, fillParams: Bundle.() -> Unit) =
    trackEvent(
        eventName = eventName,
        params = Bundle().apply(fillParams),
    )

private const val PARAM_SOURCE = "source"

private const val PARAM_ITEM = "item"
