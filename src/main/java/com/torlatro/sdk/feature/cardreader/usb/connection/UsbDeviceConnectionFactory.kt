/*
 * Builds a UsbDeviceConnection from a device, its wrapper and endpoints, or returns null when no
 * usable connection results.
 */
package com.torlatro.sdk.feature.cardreader.usb.connection

import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceConnectionWrapper

internal interface UsbDeviceConnectionFactory {
    suspend fun create(
        usbDevice: UsbDevice,
        connectionWrapper: UsbDeviceConnectionWrapper,
        defaultEndpoints: ReadWriteEndpoints
    ): UsbDeviceConnection?
}
