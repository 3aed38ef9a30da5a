/*
 * Default manager with observable state. Each action is reduced against the current value inside
 * state.update, and the old state, new state and action are logged.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log

internal class BarcodeScannerManagerImpl(
    initialState: BarcodeScannerManager.State = BarcodeScannerManager.State.Empty
) : BarcodeScannerManager {
    override val state = MutableState.create(initialState)

    override fun action(action: BarcodeScannerManager.Action) {
        state.update { current ->
            action.reduce(current).also {
                Log.barcodeScanner.d("State: $current -> $it. Action: $action")
            }
        }
    }
}
