/*
 * Wraps a USB device and its reader model as a discovery candidate, reporting dock or plain USB
 * transport and never a Bluetooth address.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.DiscoveryCandidate
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

internal data class UsbDiscoveryCandidate(
    override val readerModel: ReaderModel,
    val usbDevice: UsbDevice,
) : DiscoveryCandidate {
    /**
     * Fixed at construction from isDock, so this candidate reports the transport its device had
     * when it was wrapped.
     */
    override val transportType: TransportType = if (usbDevice.isDock) TransportType.Dock else TransportType.Usb
    override val bluetoothAddress: String? = null
}
