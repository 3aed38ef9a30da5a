/*
 * Shared test support for the Datecs readers. QueueLoop is an events loop that runs posted work
 * only when a test calls drain(). Frames builds Crone replies and unsolicited events and gives
 * each command code its default answer. Payments holds fixed configuration, transaction,
 * authorisation and command values. TransportDevice is an in-memory ReaderTransportRepository for
 * V2 and V3 readers: it records every command and feeds events from a channel. Tests wire a reader
 * to a QueueLoop and a device, then drain after every command or event so that all work is done
 * before they assert.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfigurationImpl
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.SendWithoutResponse
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import java.lang.reflect.Proxy
import java.util.Currency
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import org.json.JSONObject

/**
 * An events loop that runs what was posted when the test says so; scheduled tasks never run.
 */
internal class QueueLoop : EventsLoop {
    /**
     * Posting and taking both lock the queue, so posts from any thread are kept in order with
     * drain().
     */
    private val queue = ArrayDeque<() -> Unit>()

    /**
     * Appends at the tail, so actions run first in, first out.
     */
    override fun post(action: () -> Unit) = synchronized(queue) { queue.addLast(action) }

    /**
     * The action is dropped. Delayed work such as timeouts never fires, and cancelling it is a
     * no-op.
     */
    override fun schedule(tag: String, delay: Long, timeUnit: TimeUnit, action: () -> Unit) = Unit

    override fun cancel(tag: String) = Unit

    /**
     * Coroutines dispatched here resume at once on the calling thread instead of going through the
     * queue.
     */
    override fun asDispatcher() = Dispatchers.Unconfined

    fun drain() {
        // Takes one action at a time and releases the lock before running it, so an action can
        // post more work. That work runs in the same drain, which returns only once the queue is
        // empty.
        while (true) (synchronized(queue) { queue.removeFirstOrNull() } ?: return)()
    }
}

/**
 * What a Datecs reader answers and reports, as Crone frames.
 */
internal object Frames {
    /** Serial 0000123456, software 1.2.3.4, firmware 1.0.0.0, chip, magstripe and contactless. */
    val deviceInfo = byteArrayOf(
        0xC1.toByte(), 4, 1, 2, 3, 4,
        0xCC.toByte(), 2, 0, 0x11,
        0xC3.toByte(), 4, 0, 1, 0xE2.toByte(), 0x40,
        0xC9.toByte(), 4, 1, 0, 0, 0,
    )

    /** A chip card read with online PIN: the payment method tag and the CVM tag. */
    val onlineAuthRequest = byteArrayOf(0xCF.toByte(), 1, 0, 0xC8.toByte(), 1, 2)

    /** A reply to [command] under its sequence, with [data] and status 0. */
    fun reply(command: CroneCommand, data: ByteArray = byteArrayOf()): CroneCommand =
        CommandBuilder(command.sequence, command.command).data(data).build()

    /** An event the reader sends on its own (sequence 0). */
    fun event(code: Int, data: ByteArray = byteArrayOf()): CroneCommand = CommandBuilder(0, code).data(data).build()

    /** The default answer of a reader to each command the state machines send. */
    fun answer(command: CroneCommand): CroneCommand = reply(
        command, when (command.command) {
            // Command 257 gets the deviceInfo frame, from which the reader reads its serial and
            // versions.
            257 -> deviceInfo
            // Command 258 gets a single zero byte. Every other code gets an empty reply.
            258 -> byteArrayOf(0)
            else -> byteArrayOf()
        }
    )
}

/**
 * The payment side of a transaction, as the payment engine hands it to a reader.
 */
internal object Payments {
    /**
     * A dynamic proxy whose every method throws UnsupportedOperationException carrying the
     * method's name, so any network call fails the test and names the call.
     */
    val networkClient = Proxy.newProxyInstance(
        NetworkClient::class.java.classLoader, arrayOf(NetworkClient::class.java)
    ) { _, method, _ -> throw UnsupportedOperationException(method.name) } as NetworkClient

    val configurationContext = ReaderConfigurator.ConfigurationContext(1, networkClient)

    /**
     * The versions match the software and firmware in Frames.deviceInfo.
     */
    val configuration = ReaderConfigurationImpl(
        0, "1.2.3.4", "1.0.0.0", PinByPassSupported.NotSupported, ReaderSoftwareUpdate.UpToDate,
        emptyMap(), StoreAndForwardSupported.NotSupported,
    )

    private val eur = Currency.getInstance("EUR")

    /**
     * Each call makes a new random id, so transactions never share one. The default 1250 EUR minor
     * units is 12.50.
     */
    fun transaction(amount: Long = 1250): TransactionInfo = TransactionInfo(
        UUID.randomUUID(), amount, eur, TransactionReference.fromJSON(JSONObject().put("id", "ref-1")),
        PaymentConfiguration(eur, emptyList(), false, null, emptyList(), emptyList()), GratuityInfo.NotRequested,
    )

    /**
     * "ctx-1" is the same context the tests pass with the init transaction command.
     */
    val transactionConfig = TransactionConfig("ctx-1", emptyList(), PaymentMethod.Chip, networkClient)

    /**
     * 1250 matches the default transaction amount. No signature is required by this payload.
     */
    val approved = TransactionApprovedPayload("APPROVED", "00", 1250, signatureRequired = false)

    /** The transaction start command of the configuration: command 0x0401 (init transaction). */
    fun initTransaction(): ParametrisedCommand.Builder = ParametrisedCommand.parse("0401000000", false).builder()

    /** A command of the backend's conversation with the card: 0x0484. */
    fun cardCommand(): ParametrisedCommand = ParametrisedCommand.parse("0484000000", false)
}

/**
 * A V2 or V3 reader behind the readers' transports: powered on, it answers each command and reports
 * events.
 */
internal class TransportDevice : ReaderTransportRepository {
    /**
     * Holds Crone codes as Ints and "Connect" and "Disconnect" as Strings, in send order,
     * including commands sent without a response.
     */
    val commands = mutableListOf<Any>()
    /**
     * Unlimited capacity lets trySend from the test succeed at once, even before the reader
     * collects.
     */
    val events = Channel<CroneCommand>(Channel.UNLIMITED)
    /**
     * Set only by setEncryption, so a test can check which key reached the transport.
     */
    var encryption: ChannelEncryption? = null

    /**
     * Each of these flows emits one value and completes: the reader is always on and always on
     * Bluetooth.
     */
    override fun readerPowerOnState(readerName: String) = flowOf<Boolean?>(true)
    override fun readerTransportTypeState(readerName: String) = flowOf<TransportType?>(TransportType.Bluetooth)
    override suspend fun sendCommand(serialNumber: String, command: CroneCommand): Send {
        commands += command.command
        // Every command succeeds at once with the default answer from Frames.
        return Send.Successful(Frames.answer(command))
    }
    override suspend fun sendCommandWithoutResponse(serialNumber: String, command: CroneCommand): SendWithoutResponse {
        commands += command.command
        return SendWithoutResponse.Successful
    }
    /**
     * The same channel serves any serial, and each event is received once.
     */
    override fun events(serialNumber: String) = events
    override suspend fun disconnect(serialNumber: String, bluetoothAddress: String?) {
        commands += "Disconnect"
    }
    override suspend fun wakeUpReader(serialNumber: String) = true
    /**
     * Always reports serial 0000123456 in black, whatever colour the reader itself was given, and
     * records "Connect" only after the info is built.
     */
    override suspend fun waitUntilConnection(bluetoothAddress: String, readerName: String, readerModel: ReaderModel) =
        ReaderInfo("0000123456", readerModel, ReaderColor.Black, bluetoothAddress).also { commands += "Connect" }
    /**
     * Suspends until cancelled, so the connection never drops on its own.
     */
    override suspend fun waitUntilDisconnection(serialNumber: String) = awaitCancellation()
    override fun setEncryption(serialNumber: String, encryption: ChannelEncryption) {
        this.encryption = encryption
    }
    /**
     * No USB lookup ever finds a reader, and the connections map stays empty.
     */
    override suspend fun findReaderWithConnectionByDevice(usbDevice: UsbDevice): ReaderConnection? = null
    override val connections = MutableStateFlow(emptyMap<String, ReaderConnection>())
}
