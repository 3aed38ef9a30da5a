/*
 * Tracks the attached barcode scanners. Callers send add or remove actions and observe the
 * resulting state, and create returns the default implementation, which starts Empty.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

interface BarcodeScannerManager {
    sealed class State {
        object Empty : State() {
            override fun toString(): String = "Empty"
        }

        class HasBarcodeScanners(val scanners: List<BarcodeScanner>) : State() {
            /**
             * Omits the list, so logs stay short.
             */
            override fun toString(): String = "HasBarcodeScanners"
        }
    }

    sealed class Action {
        class AddBarcodeScanner(val scanner: BarcodeScanner): Action()
        class RemoveBarcodeScanner(val scannerId: String): Action()
    }

    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)

    companion object {
        fun create(): BarcodeScannerManager = BarcodeScannerManagerImpl()
    }
}
