/*
 * Adapts a platform scan result, reading each value from it on every access and falling back to
 * empty values where data is absent.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper

import android.annotation.SuppressLint
import android.bluetooth.BluetoothClass
import android.content.Context
import android.bluetooth.le.ScanResult
import android.util.SparseArray

import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResultType

@SuppressLint("MissingPermission")
internal class ScanResultWrapperImpl(
    private val context: Context,
    private val scanResult: ScanResult,
    override val type: ScanResultType
) : ScanResultWrapper {
    override val bluetoothClass: BluetoothClass?
        get() = scanResult.device.bluetoothClass

    /**
     * The advertised name wins over the device's own name, and an empty string is used when
     * neither exists.
     */
    override val name: String
        get() = scanResult.scanRecord?.deviceName ?: (scanResult.device?.name ?: "")

    /**
     * toShort keeps the low 16 bits, so typical values such as -70 pass through unchanged.
     */
    override val rssi: Short
        get() = scanResult.rssi.toShort()

    override val services: List<String>
        get() = scanResult.scanRecord?.serviceUuids?.map { serviceUuid ->
            serviceUuid.toString()
        } ?: emptyList()

    override val manufacturerData: SparseArray<ByteArray>
        get() {
            return scanResult.scanRecord?.manufacturerSpecificData ?: SparseArray()
        }


    override val address: String
        get() {
            // Unlike the other properties, this one has no fallback: a result without a device
            // throws.
            return scanResult.device?.address ?: throw IllegalArgumentException();
        }
}
