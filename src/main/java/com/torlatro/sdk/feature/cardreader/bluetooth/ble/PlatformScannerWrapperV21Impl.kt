/*
 * Starts and stops an LE scan on the default adapter's scanner, reporting through the caller's
 * ScanCallback. The same callback object must be passed to stop to end that scan.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings

/**
 * The platform's LE scanner.
 */
internal interface PlatformScannerWrapperV21 {
    /**
     * A null filter scans for every device. Returns false when there is no LE scanner.
     */
    fun start(filter: ScanFilter?, settings: ScanSettings, callback: ScanCallback): Boolean

    fun stop(callback: ScanCallback)
}

@SuppressLint("MissingPermission")
internal class PlatformScannerWrapperV21Impl : PlatformScannerWrapperV21 {

    override fun start(filter: ScanFilter?, settings: ScanSettings, callback: ScanCallback): Boolean {
        // With no adapter or no LE scanner it returns false and starts nothing.
        val scanner = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner ?: return false
        // A null filter becomes an empty list, which matches every device.
        scanner.startScan(listOfNotNull(filter), settings, callback)
        return true
    }

    override fun stop(callback: ScanCallback) {
        // Does nothing when there is no scanner.
        BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(callback)
    }
}
