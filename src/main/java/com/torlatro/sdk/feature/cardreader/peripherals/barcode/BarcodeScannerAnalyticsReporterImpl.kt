/*
 * Turns scanner state changes into analytics events. On each transition into a scanned state, it
 * builds a JSON payload with the scanner id and the SDK version string, then dispatches one
 * Peripherals/BarcodeScanner event.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import org.json.JSONObject

class BarcodeScannerAnalyticsReporterImpl(
    private val id: String,
    private val analytics: Analytics
) : BarcodeScannerAnalyticsReporter {
    override fun report(old: BarcodeScanner.State, state: BarcodeScanner.State) {
        when {
            // Fires only when the state is entered, so two scanned states in a row give one event.
            old !is BarcodeScanner.State.BarcodeScanned && state is BarcodeScanner.State.BarcodeScanned -> {
                val data = JSONObject()
                data.put("scannerId", id)
                data.put("sdkVersionV2", "2.38.2")

                analytics.dispatch(
                    Gdp.Event(
                        "Peripherals",
                        "BarcodeScanner",
                        "Background",
                        "Scanned",
                        data
                    )
                )
            }
        }
    }
}
