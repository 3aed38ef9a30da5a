/*
 * Holds the pure reducer for the scanner manager. Each action maps the current state to a new one
 * without changing the old list. Scanners stay unique by id, and an emptied list collapses back to
 * Empty. Also exposes a lazily created log for barcode scanners.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

import com.torlatro.sdk.commons.util.Log

fun BarcodeScannerManager.Action.reduce(current: BarcodeScannerManager.State): BarcodeScannerManager.State =
    when (this) {
        is BarcodeScannerManager.Action.AddBarcodeScanner -> reduce(current)
        is BarcodeScannerManager.Action.RemoveBarcodeScanner -> reduce(current)
    }

private fun BarcodeScannerManager.Action.AddBarcodeScanner.reduce(current: BarcodeScannerManager.State): BarcodeScannerManager.State =
    when (current) {
        is BarcodeScannerManager.State.Empty -> BarcodeScannerManager.State.HasBarcodeScanners(listOf(scanner))

        is BarcodeScannerManager.State.HasBarcodeScanners ->
            if (current.scanners.any { it.id == scanner.id }) {
                // Adding an id that is already present keeps the existing scanner and returns the
                // same state object.
                current
            } else {
                BarcodeScannerManager.State.HasBarcodeScanners(current.scanners + scanner)
            }
    }

private fun BarcodeScannerManager.Action.RemoveBarcodeScanner.reduce(current: BarcodeScannerManager.State): BarcodeScannerManager.State =
    when (current) {
        is BarcodeScannerManager.State.Empty -> current

        is BarcodeScannerManager.State.HasBarcodeScanners -> {
            // Drops every scanner with that id. For example, removing b from [a, b] gives [a].
            // Removing an id that is not in the list gives a new state with the same scanners.
            val scanners = current.scanners.mapNotNull {
                if (it.id == scannerId) {
                    null
                } else {
                    it
                }
            }

            // HasBarcodeScanners is never built with an empty list, so Empty stays the only state
            // with no scanners.
            if (scanners.isEmpty()) {
                BarcodeScannerManager.State.Empty
            } else {
                BarcodeScannerManager.State.HasBarcodeScanners(scanners)
            }
        }
    }

/**
 * Created on first use and shared by every caller of Log.barcodeScanner.
 */
private val barcodeScannerLog by lazy {
    Log["BarcodeScanner"]
}

val Log.Companion.barcodeScanner
    get() = barcodeScannerLog
