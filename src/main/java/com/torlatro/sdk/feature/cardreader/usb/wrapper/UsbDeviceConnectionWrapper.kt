/*
 * Interface over one USB device connection. A caller claims an interface, moves data with bulk
 * transfers, control transfers or UsbRequest reads, then releases the interface and closes the
 * connection. usbRequestOpened binds a UsbRequest to the implementation's underlying connection
 * and an endpoint.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.hardware.usb.UsbRequest

/**
 * One open connection to a USB device.
 */
internal interface UsbDeviceConnectionWrapper {
    /**
     * Returns the number of bytes sent, or a negative value on failure.
     */
    suspend fun bulkTransfer(endpoint: UsbEndpointWrapper, buffer: ByteArray, timeout: Int): Int

    /**
     * Must be called before any transfer on this interface's endpoints.
     */
    fun claimInterface(usbInterface: UsbInterfaceWrapper)

    /**
     * Suspends, so it must be called from a coroutine.
     */
    suspend fun close()

    /**
     * Returns the number of bytes transferred, or a negative value on failure.
     */
    fun controlTransfer(
        requestType: Int,
        request: Int,
        value: Int,
        index: Int,
        buffer: ByteArray?,
        length: Int,
        timeout: Int
    ): Int

    /**
     * Returns null when nothing could be read.
     */
    suspend fun readWithUsbRequest(usbEndpoint: UsbEndpointWrapper): ByteArray?

    fun releaseInterface(usbInterface: UsbInterfaceWrapper)
}

/**
 * Opens the request on the wrapped connection for reads from [endpointWrapper].
 */
internal fun UsbRequest.usbRequestOpened(
    connectionWrapper: UsbDeviceConnectionWrapperImpl,
    endpointWrapper: UsbEndpointWrapper
): Boolean = initialize(connectionWrapper.connection, endpointWrapper.endpoint)
