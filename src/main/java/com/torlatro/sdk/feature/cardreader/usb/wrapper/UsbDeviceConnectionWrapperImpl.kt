/*
 * Adapts an Android USB connection for coroutine callers. Bulk transfers and queued reads run
 * inside runInterruptible, so cancelling the caller interrupts the blocked thread. Reads reuse one
 * UsbRequest per endpoint, kept in a map. readWithUsbRequest and close touch that map only while
 * holding the same mutex. As a result, close waits for an in-flight read to finish before it
 * closes the cached requests and then the connection.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbRequest

import java.nio.ByteBuffer

import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class UsbDeviceConnectionWrapperImpl(val connection: UsbDeviceConnection) :
    UsbDeviceConnectionWrapper {

    private val mutex = Mutex()
    /**
     * Filled by readWithUsbRequest, one request per endpoint, and closed only by close.
     */
    private val usbRequests: MutableMap<UsbEndpoint, UsbRequest> = mutableMapOf()

    override suspend fun bulkTransfer(endpointWrapper: UsbEndpointWrapper, data: ByteArray, timeout: Int): Int =
        runInterruptible {
            // Uses the whole array length as the transfer size; the result is the byte count, or a
            // negative value on failure.
            connection.bulkTransfer(endpointWrapper.endpoint, data, data.size, timeout)
        }

    override fun claimInterface(interfaceWrapper: UsbInterfaceWrapper) {
        // Passing true forces the claim even when a kernel driver holds the interface.
        connection.claimInterface(interfaceWrapper.usbInterface, true)
    }

    override suspend fun close() = mutex.withLock {
        usbRequests.values.forEach { it.close() }
        connection.close()
    }

    override fun controlTransfer(
        requestType: Int,
        request: Int,
        value: Int,
        index: Int,
        buffer: ByteArray?,
        length: Int,
        timeout: Int
    ): Int {
        return connection.controlTransfer(requestType, request, value, index, buffer, length, timeout)
    }

    override suspend fun readWithUsbRequest(endpointWrapper: UsbEndpointWrapper): ByteArray? {
        mutex.withLock {
            // A new request is cached only if it opens. A failed one is closed and null is
            // returned, so the next call for that endpoint tries again.
            val usbRequest = usbRequests[endpointWrapper.endpoint]?: UsbRequest().also { newUsbRequest ->
                if (runInterruptible { newUsbRequest.usbRequestOpened(this@UsbDeviceConnectionWrapperImpl, endpointWrapper) }) {
                    usbRequests[endpointWrapper.endpoint] = newUsbRequest
                } else {
                    newUsbRequest.close()
                    return null
                }
            }

            return runInterruptible {
                val readBuffer = ByteBuffer.allocate(endpointWrapper.maxPacketSize)
                usbRequest.queue(readBuffer)
                // requestWait() may return requests of other endpoints, so wait until this one completes.
                var receivedRequest: UsbRequest? = null
                do {
                    // The loop ends when this request comes back or when the wait returns null.
                    receivedRequest = connection.requestWait()
                } while (receivedRequest != null && receivedRequest != usbRequest)

                // A null wait result and an empty transfer both give null. For example, 10 bytes
                // read into a 64-byte buffer leave position 10 and yield a 10-byte array.
                if (receivedRequest == null || readBuffer.position() <= 0) {
                    null
                } else  {
                    ByteArray(readBuffer.position()).also {
                        readBuffer.rewind()
                        readBuffer.get(it)
                    }
                }
            }
        }
    }

    override fun releaseInterface(interfaceWrapper: UsbInterfaceWrapper) {
        connection.releaseInterface(interfaceWrapper.usbInterface)
    }
}
