/*
 * Payload that the fragment receives inside a Success state and passes to handleUiState.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

internal data class BluetoothSetupInstructionsUiState(
    val bluetoothSetupInstructionsUiModel: BluetoothSetupInstructionsUiModel,
)
