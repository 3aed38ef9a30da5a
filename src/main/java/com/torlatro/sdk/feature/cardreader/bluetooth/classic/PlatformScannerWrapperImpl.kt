/*
 * Starts and cancels classic Bluetooth discovery through the default adapter; without an adapter,
 * start reports false and stop does nothing.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import android.bluetooth.BluetoothAdapter

internal class PlatformScannerWrapperImpl : PlatformScannerWrapper {

    override fun start(): Boolean = BluetoothAdapter.getDefaultAdapter()?.startDiscovery() ?: false

    override fun stop() {
        BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
    }
}
