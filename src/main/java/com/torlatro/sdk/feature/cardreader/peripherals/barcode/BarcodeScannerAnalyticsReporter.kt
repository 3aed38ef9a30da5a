/*
 * Declares a per-scanner reporter that receives every state change as the old and the new state,
 * so it can report transitions.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

import com.torlatro.sdk.analytics.Analytics

/**
 * Reports the scans of one barcode scanner.
 */
interface BarcodeScannerAnalyticsReporter {
    fun report(old: BarcodeScanner.State, state: BarcodeScanner.State)

    companion object {
        fun create(id: String, analytics: Analytics): BarcodeScannerAnalyticsReporter = BarcodeScannerAnalyticsReporterImpl(id, analytics)
    }
}
