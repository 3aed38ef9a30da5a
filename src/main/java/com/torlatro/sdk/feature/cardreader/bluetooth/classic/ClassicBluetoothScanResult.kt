/*
 * Adapts a device found by classic discovery to ScanResult. The caller supplies the RSSI, and the
 * device fields are read once at construction.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import android.annotation.SuppressLint
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.util.SparseArray
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEvent
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import java.util.UUID

/**
 * A device found by classic discovery. Classic discovery has no advertisement data.
 */
@SuppressLint("MissingPermission")
internal class ClassicBluetoothScanResult(device: BluetoothDevice, override val rssi: Short) : ScanResult {
    override val address: String? = device.address
    override val bluetoothClass: BluetoothClass? = device.bluetoothClass
    override val manufacturerData: SparseArray<ByteArray> = SparseArray()
    /**
     * A device without a name gets an empty name.
     */
    override val name: String = device.name ?: ""
    /**
     * A null uuids array, as before an SDP fetch, gives an empty list.
     */
    override val services: List<UUID> = device.uuids?.map { it.uuid } ?: emptyList()
}

/**
 * A found device, or the failure that ended the scan.
 */
internal data class ClassicScanEvent(val event: ScanEvent?, val exception: Exception? = null)
