/*
 * Looks up the session id kept for a docked USB reader, or null when none exists.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb

import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

internal interface DockedReaderDevicesRepository {
    suspend fun dockSessionId(usbDevice: UsbDevice): String?
}
