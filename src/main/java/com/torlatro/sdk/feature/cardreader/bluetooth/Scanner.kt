/*
 * Adds a lazily created "Scanner" child logger under the bluetooth log, and adapts the LE
 * ScanResult to this package's ScanResult interface.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothClass
import android.util.SparseArray
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResult
import java.util.UUID

internal val Log.Companion.bluetoothScanner: Log by lazy { Log.bluetooth.get("Scanner") }

internal fun ScanResult.toLegacyScanResult(): com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult =
    object : com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult {
        // Each getter reads through to the source result on every access, so no values are
        // captured when the adapter is created.
        override val address: String? get() = this@toLegacyScanResult.address
        override val bluetoothClass: BluetoothClass? get() = this@toLegacyScanResult.bluetoothClass
        override val manufacturerData: SparseArray<ByteArray> get() = this@toLegacyScanResult.manufacturerData
        override val name: String get() = this@toLegacyScanResult.name
        override val rssi: Short get() = this@toLegacyScanResult.rssi
        // Service strings are parsed on each access, and UUID.fromString throws
        // IllegalArgumentException on a malformed entry.
        override val services: List<UUID> get() = this@toLegacyScanResult.services.map(UUID::fromString)
    }
