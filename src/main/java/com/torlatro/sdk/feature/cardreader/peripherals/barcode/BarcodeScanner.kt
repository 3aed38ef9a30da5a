/*
 * Declares a barcode scanner as a stable id plus an observable state: disconnected, connected, or
 * scanned, where the scanned state carries the barcode text.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

interface BarcodeScanner {
    sealed class State {
        object Disconnected : State() {
            override fun toString(): String = "Disconnected"
        }

        object Connected : State() {
            override fun toString(): String = "Connected"
        }

        class BarcodeScanned(val barcode: String) : State() {
            /**
             * Leaves the barcode out, so logs of this state never show the scanned text.
             */
            override fun toString(): String = "BarcodeScanned"
        }
    }

    val id: String

    val state: com.torlatro.sdk.commons.state.State<State>
}
