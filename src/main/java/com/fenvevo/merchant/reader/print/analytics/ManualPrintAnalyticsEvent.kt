/*
 * Analytics event with a fixed name and no parameters.
 */
package com.fenvevo.merchant.reader.print.analytics

import android.os.Bundle
import com.fenvevo.base.analytics.util.AnalyticsEvent

/**
 * The merchant printed a receipt by hand.
 */
object ManualPrintAnalyticsEvent : AnalyticsEvent {
    override val name: String = "receipt_printed_manually"
    /**
     * A new empty Bundle is built on each read.
     */
    override val params: Bundle get() = Bundle()
}
