/*
 * Bridges Bluetooth broadcasts to callbacks. Register with a context and callbacks, then
 * unregister with the same context when done. The factory function builds a new receiver on each
 * call.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.Context

internal interface BluetoothBroadcastsReceiver {
    fun register(context: Context, callbacks: BluetoothBroadcastsCallbacks)

    fun unregister(context: Context)
}

/**
 * Named like the interface, so call sites read as a constructor.
 */
internal fun BluetoothBroadcastsReceiver(): BluetoothBroadcastsReceiver = BluetoothBroadcastsReceiverImpl()

internal interface BluetoothBroadcastsCallbacks {
    fun onBluetoothTurningOn()

    fun onBluetoothTurningOff()

    fun onBondStateChanged(address: String, state: Int)

    fun onDeviceFound(device: BluetoothDevice, name: String?, rssi: Short?)

    /**
     * 1: link connected, 2: link disconnected.
     */
    fun onLinkStateChanged(address: String, state: Int)

    fun onScanFinished()

    fun onServicesDiscovered(address: String)
}
