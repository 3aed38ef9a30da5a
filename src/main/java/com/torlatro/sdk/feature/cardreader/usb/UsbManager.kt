/*
 * Declares the USB operations the card reader relies on: attachment and connection event streams,
 * listing attached and connected devices, per-device connect, read, write and close, and waiting
 * for disconnection. A process-wide instance is built lazily from an Android context.
 */
package com.torlatro.sdk.feature.cardreader.usb

import android.content.Context
import com.torlatro.sdk.feature.cardreader.usb.connection.UsbDeviceConnectionFactoryImpl
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbManagerWrapperImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal interface UsbManager {

    fun getDeviceAttachmentEvents(): SharedFlow<DeviceAttachmentEvent>

    fun getDeviceConnectionEvents(): SharedFlow<DeviceConnectionEvent>

    fun getAttachedDevices(hasPermission: Boolean = true): List<UsbDevice>

    fun getConnectedDevices(): StateFlow<Set<UsbDevice>>

    suspend fun connect(usbDevice: UsbDevice): Boolean

    suspend fun close(usbDevice: UsbDevice)

    suspend fun read(usbDevice: UsbDevice): ByteArray?

    suspend fun write(usbDevice: UsbDevice, data: ByteArray): Boolean

    suspend fun waitUntilDisconnection(usbDevice: UsbDevice)

    suspend fun attachmentSessionId(usbDevice: UsbDevice): String?

    companion object {

        // Volatile makes the cached instance visible across threads, and Synchronized on create
        // stops two racing threads from each building one.
        @Volatile
        private var instance: UsbManager? = null

        @Synchronized
        fun create(context: Context): UsbManager {
            // The first call wires UsbManagerImpl to a wrapper over the given context and an
            // IO-dispatched connection factory, then caches it; later calls return the cached
            // instance and ignore their context.
            return instance ?: UsbManagerWrapperImpl(context).let { usbManager ->
                UsbDeviceConnectionFactoryImpl(ioDispatcher = Dispatchers.IO).let { factory ->
                    UsbManagerImpl(
                        ioDispatcher = Dispatchers.IO,
                        usbManagerWrapper = usbManager,
                        deviceConnectionFactory = factory
                    )
                }.also { instance = it }
            }
        }
    }
}
