/*
 * Flips Bluetooth: if the helper reports it enabled it is disabled, otherwise enabled, returning
 * whatever that helper call returns.
 */
package com.fenvevo.merchant.reader.usecase

import com.fenvevo.merchant.reader.helpers.BluetoothHelper

import javax.inject.Inject

class ToggleBluetoothUseCase @Inject constructor(
    private val bluetoothHelper: BluetoothHelper,
) {

    operator fun invoke() =
        if (bluetoothHelper.isBluetoothEnabled) bluetoothHelper.disableBluetooth() else bluetoothHelper.enableBluetooth()
}
