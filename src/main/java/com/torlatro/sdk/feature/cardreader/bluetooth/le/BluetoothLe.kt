/*
 * Declares the Bluetooth LE operations the card reader code relies on: scanning for devices that
 * advertise any of a set of services as a flow of scan results, then connecting, reading, writing
 * and switching notifications on characteristics of a device, and disconnecting. Every call except
 * scan names its target Device, and most report success as a Boolean.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le

import kotlinx.coroutines.flow.Flow

import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.Device
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.Service
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.Characteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.descriptor.Descriptor

internal interface BluetoothLe {

    fun scan(services: Set<Service>): Flow<ScanResult>

    suspend fun connect(device: Device): Boolean

    suspend fun waitUntilDisconnection(device: Device)

    suspend fun read(device: Device, characteristic: Characteristic): ByteArray?

    suspend fun setNotificationsEnabled(
        device: Device,
        characteristic: Characteristic,
        descriptor: Descriptor,
        enabled: Boolean
    ): Boolean

    suspend fun write(device: Device, characteristic: Characteristic, data: ByteArray): Boolean

    suspend fun disconnect(device: Device)
}
