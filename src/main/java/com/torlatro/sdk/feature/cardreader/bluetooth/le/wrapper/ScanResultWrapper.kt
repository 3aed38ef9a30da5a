/*
 * Read-only view of one scan event, carrying a device's advertised data and whether it was found
 * or lost.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper

import android.bluetooth.BluetoothClass
import android.util.SparseArray

import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResultType

internal interface ScanResultWrapper {
    val name: String
    val rssi: Short
    val services: List<String>
    val manufacturerData: SparseArray<ByteArray>
    val type: ScanResultType
    val address: String
    val bluetoothClass: BluetoothClass?
}
