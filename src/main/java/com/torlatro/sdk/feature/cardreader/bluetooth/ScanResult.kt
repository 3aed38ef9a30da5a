/*
 * What a scan reports for each device, plus enums for found-or-lost events and classic-or-LE
 * scanners. manufacturerData is keyed by manufacturer id.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothClass
import android.util.SparseArray
import java.util.UUID

interface ScanResult {
    val address: String?
    val bluetoothClass: BluetoothClass?
    val manufacturerData: SparseArray<ByteArray>
    val name: String
    val rssi: Short
    val services: List<UUID>
}

enum class ScanEventType {
    DeviceFound,
    DeviceLost
}

enum class ScannerType {
    Classic,
    LowEnergy
}
