/*
 * Creates BLE peripherals. create builds the implementation on the shared Bluetooth events loop
 * and gives it a factory that opens a GattConnection by name. The same [connectionLock] goes to
 * the peripheral and to every connection it opens, and [requestBigMtu] applies to each connection.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScannerHelper
import com.torlatro.sdk.feature.cardreader.bluetooth.ConnectionLock
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral

internal interface BlePeripheral : Peripheral {
    /**
     * [callback] runs when the GATT connection shuts down.
     */
    fun setOnShutdownCallback(callback: (() -> Unit)?)

    companion object {
        fun create(
            context: Context,
            bluetooth: BluetoothController,
            scanner: BluetoothScannerHelper,
            connectionLock: ConnectionLock,
            device: BluetoothDevice,
            requestBigMtu: Boolean,
        ): BlePeripheral =
            BlePeripheralImpl(bluetooth, Bluetooth.eventsLoop, device, scanner, connectionLock) { name ->
                GattConnection(name, context, device, connectionLock, requestBigMtu)
            }
    }
}
