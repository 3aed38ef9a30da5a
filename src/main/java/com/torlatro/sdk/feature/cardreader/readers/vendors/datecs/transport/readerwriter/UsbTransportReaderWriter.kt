package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Every read, write and close goes through usbManager for the one device fixed at construction.
 */
internal class UsbTransportReaderWriter(
    private val usbManager: UsbManager,
    private val usbDevice: UsbDevice,
) :
    TransportReaderWriter {

    /**
     * A device flagged as dock reports Dock and every other USB device reports Usb, the same split
     * asTransportType uses below.
     */
    override val type: TransportType = if (usbDevice.isDock) TransportType.Dock else TransportType.Usb

    // Closing the device runs to completion even if the caller is cancelled.
    override suspend fun disconnect() {
        withContext(NonCancellable) {
            usbManager.close(usbDevice)
        }
    }

    override suspend fun read(): ByteArray? = usbManager.read(usbDevice)

    override suspend fun write(data: ByteArray): Boolean = usbManager.write(usbDevice, data)

    override val asTransportType: ReaderTransportType get() = if (usbDevice.isDock) ReaderTransportType.Dock(usbDevice) else ReaderTransportType.Usb(usbDevice)

}
