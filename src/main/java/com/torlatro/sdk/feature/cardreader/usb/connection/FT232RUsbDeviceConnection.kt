/*
 * Drives an FT232R USB serial chip using control and bulk transfers. Construction starts a read
 * loop on the given dispatcher right away. That loop drops the two leading status bytes of each
 * packet and sends the rest to dataChannel. initChip sends a fixed sequence of vendor control
 * requests and stops at the first one that fails. write splits outgoing bytes into bulk transfers
 * no larger than the endpoint's packet size. close releases the interface, cancels the scope's job
 * to stop the loop, closes the wrapper and marks the connection disconnected.
 */
package com.torlatro.sdk.feature.cardreader.usb.connection

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceConnectionWrapper
import com.torlatro.sdk.io.toHexString
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

private const val REQUEST_TYPE = 0x40
private const val REQUEST_RESET = 0
private const val REQUEST_MODEM = 1
private const val REQUEST_BAUD_RATE = 3
private const val REQUEST_FLOW_CONTROL = 2
private const val REQUEST_SET_DATA = 4
private const val VALUE_FLOW_RTS_CTS = 0x100
private const val VALUE_FLOW_NO_FLOW = 0
private const val VALUE_SET_DATA_TERMINAL_READY = 257
private const val VALUE_SET_REQUEST_TO_SEND = 514
private const val VALUE_BAUDRATE_115200 = 26

internal class FT232RUsbDeviceConnection(
    ioDispatcher: CoroutineDispatcher,
    private val connectionWrapper: UsbDeviceConnectionWrapper,
    private val endpoints: ReadWriteEndpoints
) : UsbDeviceConnection, CoroutineScope {
    /**
     * The scope owns its own Job, so close() can cancel every coroutine launched here, including
     * the read loop and any pending write.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()
    /**
     * Starts true and is only set to false in goDisconnected.
     */
    override val connectedState: MutableStateFlow<Boolean> = MutableStateFlow(true)
    override val dataChannel: Channel<ByteArray> = Channel(Channel.BUFFERED)

    private val logger = Log.get("FT232RUsbDeviceConnection")

    /**
     * The loop is already reading while initChip sends its control requests.
     */
    init {
        readData()
    }

    override fun initChip(): Boolean = initChip(connectionWrapper)

    /**
     * The && chain short-circuits at the first failure, so later settings are never sent. For
     * example, if setDataTerminalReady fails, the data characteristics, flow control and bitrate
     * requests are all skipped.
     */
    private fun initChip(wrapper: UsbDeviceConnectionWrapper) =
        reset(wrapper)
            && setRequestToSend(wrapper)
            && setDataTerminalReady(wrapper)
            && setDataCharacteristics(wrapper)
            && setFlowControl(wrapper, VALUE_FLOW_RTS_CTS)
            && setBitrate(wrapper)


    /**
     * Packs the settings into one value: data bits in the low bits, parity from bit 8 and stop
     * bits from bit 11. The defaults 8, 0, 0 give 8.
     */
    private fun getDataCharacteristics(dataBits: Int = 8, stopBits: Int = 0, parity: Int = 0): Int =
        (parity shl 8) or dataBits or (stopBits shl 11)

    /**
     * Reached from two places: the read loop after a failed read, and close.
     */
    private fun goDisconnected() {
        dataChannel.close()
        connectedState.value = false
    }

    /**
     * Ends only when a read returns null or the scope is cancelled. When the buffered channel is
     * full, send suspends, so no further read happens until a consumer catches up.
     */
    private fun readData() = launch {
        var data = connectionWrapper.readWithUsbRequest(usbEndpoint = endpoints.read)
        while (true) {
            if (data == null) {
                logger.e("Cannot read data, closing data channel")
                goDisconnected()
                break
            }

            // The first two bytes of each packet are modem status, not payload
            if (data.size > 2) {
                val validData = data.copyOfRange(2, data.size)

                logger.d("Data read: ${validData.toHexString()}")

                dataChannel.send(validData)
            }

            data = connectionWrapper.readWithUsbRequest(usbEndpoint = endpoints.read)
        }
    }

    private fun reset(wrapper: UsbDeviceConnectionWrapper) =
        setControlCommand(wrapper, REQUEST_RESET, 0, 0)

    private fun setBitrate(
        wrapper: UsbDeviceConnectionWrapper,
        bitrate: Int = VALUE_BAUDRATE_115200
    ) = setControlCommand(wrapper, REQUEST_BAUD_RATE, bitrate, 0)

    /**
     * The request carries no data buffer and a zero length, so everything is in request, value and
     * index. The index defaults to the interface id, but reset passes 0. Any negative result
     * counts as failure.
     */
    private fun setControlCommand(
        wrapper: UsbDeviceConnectionWrapper,
        request: Int,
        value: Int,
        index: Int = endpoints.endpointInterface.id
    ): Boolean {
        val res = wrapper.controlTransfer(
            REQUEST_TYPE,
            request,
            value,
            index,
            null,
            0,
            0
        )
        if (res < 0) {
            logger.d(
                "Cannot control transfer. Response: ${res} request: ${request}, value: ${value}, index: $index"
            )
            return false
        }
        return true
    }

    private fun setDataCharacteristics(
        wrapper: UsbDeviceConnectionWrapper,
        dataBits: Int = 8,
        stopBits: Int = 0,
        parity: Int = 0
    ) = setControlCommand(
        wrapper,
        REQUEST_SET_DATA,
        getDataCharacteristics(dataBits, stopBits, parity)
    )

    private fun setDataTerminalReady(wrapper: UsbDeviceConnectionWrapper) =
        setControlCommand(wrapper, REQUEST_MODEM, VALUE_SET_DATA_TERMINAL_READY)

    private fun setFlowControl(wrapper: UsbDeviceConnectionWrapper, flow: Int = VALUE_FLOW_NO_FLOW) =
        setControlCommand(wrapper, REQUEST_FLOW_CONTROL, flow)

    private fun setRequestToSend(wrapper: UsbDeviceConnectionWrapper) =
        setControlCommand(wrapper, REQUEST_MODEM, VALUE_SET_REQUEST_TO_SEND)

    /**
     * Order matters: cancelAndJoin waits until the read loop has stopped before the wrapper is
     * closed and the state is set to false.
     */
    override suspend fun close() {
        connectionWrapper.releaseInterface(usbInterface = endpoints.endpointInterface)
        coroutineContext[Job]?.cancelAndJoin()
        connectionWrapper.close()
        goDisconnected()
    }

    /**
     * Sends the bytes in chunks of maxPacketSize: 150 bytes with a 64-byte maximum go out as 64,
     * 64 and 22. Empty input sends nothing and yields true.
     */
    override fun write(data: ByteArray): Deferred<Boolean> = async {
        val wrapper = endpoints.write

        for (chunk in data.asSequence().chunked(wrapper.maxPacketSize)) {
            val byteArray = chunk.toByteArray()
            val byteCount = connectionWrapper.bulkTransfer(
                endpoint = wrapper,
                buffer = byteArray,
                timeout = 0
            )

            // A negative error count is also smaller than the chunk, so both errors and partial
            // writes stop the loop with false. Remaining chunks are not sent.
            if (byteCount < byteArray.size) {
                logger.e("Cannot write to usb device. Written byte count: $byteCount")
                return@async false
            }
        }

        true
    }
}
