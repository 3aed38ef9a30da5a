/*
 * Carries reader traffic over Bluetooth LE by binding one device and one UUID set to
 * characteristic handles, then passing each call straight to BluetoothLe. Reads come from rx and
 * writes go to tx, while cn and pw get their own read and write paths.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.bluetooth.le.BluetoothLe
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.Device
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.Service
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.Characteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.descriptor.Descriptor
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType

internal class BluetoothTransportReaderWriter(
    private val bluetooth: BluetoothLe,
    private val device: Device,
    bluetoothUUIDs: BluetoothUUIDs,
) : BluetoothPowerTransportReaderWriter {
    override val type = TransportType.Bluetooth

    private val service = Service(bluetoothUUIDs.serviceUUID.toString())
    /**
     * rx is the side this class reads from, and tx (dataWrite) is the side it writes to.
     */
    private val dataRead = Characteristic(bluetoothUUIDs.rxCharacteristicUUID.toString())
    private val dataWrite = Characteristic(bluetoothUUIDs.txCharacteristicUUID.toString())
    private val cn = Characteristic(bluetoothUUIDs.cnCharacteristicUUID.toString())
    private val pw = Characteristic(bluetoothUUIDs.pwCharacteristicUUID.toString())
    /**
     * One descriptor built from the standard client characteristic configuration UUID is shared by
     * all three notification enables.
     */
    private val notificationDescriptor = Descriptor(DESCRIPTOR_NOTIFICATION.toString())

    override val asTransportType: ReaderTransportType
        get() = ReaderTransportType.Bluetooth

    override suspend fun disconnect() {
        // Disconnects the whole device, not a single characteristic.
        bluetooth.disconnect(device)
    }

    /**
     * Returns whatever BluetoothLe yields, so a null from it reaches the caller unchanged.
     */
    override suspend fun read(): ByteArray? = bluetooth.read(device, dataRead)

    override suspend fun write(data: ByteArray): Boolean = bluetooth.write(device, dataWrite, data)

    override suspend fun readCn(): ByteArray? = bluetooth.read(device, cn)

    override suspend fun writeCn(data: ByteArray): Boolean = bluetooth.write(device, cn, data)

    override suspend fun readPw(): ByteArray? = bluetooth.read(device, pw)

    // Enables notifications on pw, cn and data read in turn, stopping at the first failure.
    override suspend fun enableNotifications(): Boolean {
        // Enables that succeed earlier are not undone when a later one fails, so a false result
        // can leave pw or cn already notifying.
        if (!bluetooth.setNotificationsEnabled(device, pw, notificationDescriptor, true)) return false
        if (!bluetooth.setNotificationsEnabled(device, cn, notificationDescriptor, true)) return false
        if (!bluetooth.setNotificationsEnabled(device, dataRead, notificationDescriptor, true)) return false
        return true
    }
}
