/*
 * Reads Bluetooth state from the default adapter on every access; with no adapter, isEnabled is
 * false and device returns null.
 */
package com.torlatro.sdk.meta

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

internal class BluetoothInfoImpl : BluetoothInfo {
    override val isEnabled: Boolean get() = BluetoothAdapter.getDefaultAdapter()?.isEnabled ?: false

    override fun device(address: String): BluetoothDevice? = BluetoothAdapter.getDefaultAdapter()?.getRemoteDevice(address)
}
