/*
 * Bundles the instruction model with the reader's display name.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

data class BluetoothResetInstructionsUiState(
    val bluetoothResetInstructionsUiModel: BluetoothResetInstructionsUiModel,
    val readerMarketingName: String,
)
