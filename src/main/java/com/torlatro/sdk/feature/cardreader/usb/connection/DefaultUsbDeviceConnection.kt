/*
 * Wraps a USB device connection as a coroutine scope that reads continuously from the read
 * endpoint into a buffered channel and writes data in chunks no larger than one packet. The read
 * loop starts as soon as the object is built. A null read closes the channel and sets the
 * connected state to false. close releases the interface, cancels and joins the scope's job,
 * closes the wrapper, and then marks the connection disconnected. Writes run as async children of
 * the same job, so close also cancels any write still pending.
 */
package com.torlatro.sdk.feature.cardreader.usb.connection

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceConnectionWrapper
import com.torlatro.sdk.io.toHexString
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal class DefaultUsbDeviceConnection(
    ioDispatcher: CoroutineDispatcher,
    private val connectionWrapper: UsbDeviceConnectionWrapper,
    private val endpoints: ReadWriteEndpoints,
) : CoroutineScope, UsbDeviceConnection {
    /**
     * This connection's own Job, the parent of the read loop and every write, so that one
     * cancellation stops them all.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()
    override val connectedState = MutableStateFlow(true)
    override val dataChannel: Channel<ByteArray> = Channel(Channel.BUFFERED)
    private val logger = Log["UsbDeviceConnection"]

    init {
        readData()
    }

    private fun goDisconnected() {
        dataChannel.close()
        connectedState.value = false
    }

    /**
     * send suspends while the channel buffer is full, so reading pauses until the consumer takes
     * data.
     */
    private fun readData(): Job = launch {
        while (true) {
            val read = connectionWrapper.readWithUsbRequest(endpoints.read)
            logger.d("Data read: ${read?.toHexString()}")
            if (read == null) {
                logger.e("Cannot read data, closing data channel")
                goDisconnected()
                break
            } else {
                dataChannel.send(read)
            }
        }
    }

    override suspend fun close() {
        connectionWrapper.releaseInterface(endpoints.endpointInterface)
        // The job is joined before the wrapper is closed, so the read loop has finished before the
        // wrapper closes.
        coroutineContext[Job]?.cancelAndJoin()
        connectionWrapper.close()
        goDisconnected()
    }

    override fun initChip(): Boolean = true

    override fun write(data: ByteArray): Deferred<Boolean> = this@DefaultUsbDeviceConnection.async {
        val writeEndpoint = endpoints.write
        // With maxPacketSize 64, a 150-byte array goes out as 64, 64 and 22 bytes. The all call
        // stops at the first short transfer, and the Deferred then yields false.
        data.asSequence()
            .chunked(writeEndpoint.maxPacketSize)
            .map { it.toByteArray() }
            .all {
                val written = connectionWrapper.bulkTransfer(writeEndpoint, it, 0)
                (written >= it.size).also { success -> if (!success) logger.e("Cannot write to usb device. Written byte count: $written") }
            }
    }
}
