package com.fenvevo.txresult.success.model

/**
 * One-off requests of the success screen's view model to the screen.
 */
sealed class TransactionSuccessUiEvent {
    /** Printing needs the Bluetooth permission. */
    object RequestBluetoothPermissionEvent : TransactionSuccessUiEvent()
}
