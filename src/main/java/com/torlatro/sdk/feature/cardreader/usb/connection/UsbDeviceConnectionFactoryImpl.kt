/*
 * Picks the connection class by device type, passing each the same dispatcher, wrapper and
 * endpoints, then runs chip initialization once. If that fails, the new connection is closed and
 * null is returned, so callers receive only connections whose initChip succeeded.
 */
package com.torlatro.sdk.feature.cardreader.usb.connection

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbDeviceType
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceConnectionWrapper
import kotlinx.coroutines.CoroutineDispatcher

internal class UsbDeviceConnectionFactoryImpl(
    private val ioDispatcher: CoroutineDispatcher
) : UsbDeviceConnectionFactory {
    private val logger = Log.get("UsbDeviceConnectionFactory")

    override suspend fun create(
        usbDevice: UsbDevice,
        connectionWrapper: UsbDeviceConnectionWrapper,
        defaultEndpoints: ReadWriteEndpoints
    ): UsbDeviceConnection? {
        val newConnection = when (usbDevice.type) {
            UsbDeviceType.Default ->
                DefaultUsbDeviceConnection(
                    ioDispatcher, connectionWrapper, defaultEndpoints
                )

            UsbDeviceType.FT232R ->
                FT232RUsbDeviceConnection(
                    ioDispatcher, connectionWrapper, defaultEndpoints
                )
        }

        // An FT232R connection starts reading as soon as it is constructed, so a failed setup must
        // still call close to stop that loop and release the interface.
        val initChipSuccessful = newConnection.initChip()

        if (!initChipSuccessful) {
            logger.e("Cannot initialize chip for device: $usbDevice")
            newConnection.close()
            return null
        }

        return newConnection
    }
}
