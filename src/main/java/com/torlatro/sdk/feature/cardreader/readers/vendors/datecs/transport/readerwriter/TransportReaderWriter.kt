/*
 * Defines the read, write and disconnect contract that reader transports offer, plus a factory
 * that builds a Bluetooth or USB implementation. The Bluetooth path picks a UUID set from the
 * reader model and returns the wider power interface, while the USB path needs only the device.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.bluetooth.le.BluetoothLe
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.Device
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

internal interface TransportReaderWriter {
    val type: TransportType
    /**
     * This is the reader-side wrapper, of the same kind ReaderConnection keeps in its transport
     * list.
     */
    val asTransportType: ReaderTransportType
    /**
     * A null result is possible, and callers must handle it.
     */
    suspend fun read(): ByteArray?
    suspend fun write(data: ByteArray): Boolean
    suspend fun disconnect()

    interface Factory {
        fun createBluetooth(
            device: Device,
            readerModel: ReaderModel,
        ): BluetoothPowerTransportReaderWriter

        fun createUsb(
            usbDevice: UsbDevice,
        ): TransportReaderWriter
    }

    class FactoryImpl(private val bluetoothLe: BluetoothLe, private val usbManager: UsbManager) : Factory {
        override fun createBluetooth(
            device: Device,
            readerModel: ReaderModel,
        ): BluetoothPowerTransportReaderWriter {
            // For example, DatecsV3 picks V3_2 and DatecsV2 picks V2_2, while any other model
            // throws IllegalArgumentException instead of returning a transport.
            val bluetoothUUIDs = when (readerModel) {
                ReaderModel.DatecsV3 -> BluetoothUUIDs.V3_2
                ReaderModel.DatecsV2 -> BluetoothUUIDs.V2_2
                else -> throw IllegalArgumentException("Unsupported reader model")
            }
            return BluetoothTransportReaderWriter(
                bluetoothLe,
                device,
                bluetoothUUIDs,
            )
        }

        /**
         * There is no model check here, so any USB device gets a UsbTransportReaderWriter.
         */
        override fun createUsb(usbDevice: UsbDevice): TransportReaderWriter = UsbTransportReaderWriter(usbManager, usbDevice)
    }
}
