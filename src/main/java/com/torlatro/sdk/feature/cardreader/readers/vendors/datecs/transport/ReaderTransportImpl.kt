/*
 * Turns one card reader's byte connection into command responses and unsolicited events. A
 * coroutine started at construction decodes incoming frames, updates the shared transaction flag,
 * and sends each frame to either the events channel or the responses channel. send and
 * sendWithoutResponse write under readerMutex, and send waits on the responses channel. A second
 * coroutine watches this reader's transport types and passes each change to a heartbeat handler;
 * readData records when data last arrived, so heartbeats wait while traffic is flowing. close
 * cancels the scope's Job, which stops these coroutines, and then closes both channels.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.io.toHexString
import com.torlatro.sdk.meta.PlatformClock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.Channel.Factory.BUFFERED
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.map

import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.CoroutineContext

/**
 * The class is its own CoroutineScope, so every launch here and the stateIn sharing of poweredOn
 * run as children of the Job in coroutineContext.
 */
internal class ReaderTransportImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val readerMutex: Mutex,
    override val readerConnection: ReaderConnection,
    internal val readerWriterRepository: TransportReaderWriterRepository,
    private val croneCommandParser: CroneCommandParser,
    private val storageProvider: () -> Storage?,
    private val clock: PlatformClock,
    private val transactionState : MutableStateFlow<Boolean>,
) : ReaderTransport, CoroutineScope {
    /**
     * A dedicated Job lets close cancel the receive loop, the heartbeat watcher and poweredOn's
     * collector without touching the caller's scope.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()
    /**
     * Receives only frames whose isEvent is true; every other decoded frame goes to responses
     * instead.
     */
    override val events: Channel<CroneCommand> = Channel(BUFFERED)
    internal val serialNumber = readerConnection.info.serialNumber
    internal val logger = Log.get("ReaderTransport[$serialNumber]")
    /**
     * Consumed only by send, one request at a time under readerMutex. BUFFERED capacity lets the
     * receive loop keep decoding while no send is waiting.
     */
    internal val responses = Channel<CroneCommand>(BUFFERED)
    /**
     * Null while the reader has no connection; over Bluetooth the power state is polled, wired
     * readers count as powered on.
     */
    override val poweredOn = readerWriterRepository.connections
        .map { it[serialNumber] }
        .transformLatest { emitTransportTypes(it) }
        .transformLatest { emitPoweredOn(this@ReaderTransportImpl, it) }
        .stateIn(this, SharingStarted.Eagerly, null)

    @Volatile
    internal var encryption: ChannelEncryption? = null

    /**
     * Updated only by readData on a non-null read and compared against clock.timeSinceBoot in
     * runHeartBeat.
     */
    @Volatile
    private var lastDataReceivedTime = Long.MIN_VALUE

    init {
        receiveCommands()
        handleHeartBeat()
    }

    private suspend fun write(data: ByteArray): Boolean = readerWriterRepository.write(serialNumber, data)

    /**
     * Passes the current encryption to the encoder only when encrypt is true, otherwise null. It
     * returns the repository's write result unchanged after logging.
     */
    internal suspend fun write(command: CroneCommand, encrypt: Boolean): Boolean {
        val encode = croneCommandParser.encode(command, if (encrypt) encryption else null)
        val result = write(encode)
        if (result) {
            logger.d("App -> Reader $command")
        } else {
            logger.e("Cannot send command: $command")
        }
        return result
    }

    /**
     * Loops until decode returns null, then logs once and ends with no retry. The transaction flag
     * and dock check run before routing, so a caller of send already sees the updated
     * transactionState when its response arrives.
     */
    private fun receiveCommands(): Job = launch {
        var command = croneCommandParser.decode(
            CommandEncryptionProvider(this@ReaderTransportImpl)::invoke,
            CommandDataReader(this@ReaderTransportImpl)::invoke
        )
        while (command != null) {
            logger.d("App <- Reader ${command.rawData().toHexString()}")
            // For example, a 1025 frame with status 0 sets the flag true, and with status 5 sets
            // it false.
            updateTransactionState(command)
            disconnectFromDockIfNotCharging(command)
            if (command.isEvent) {
                events.send(command)
            } else {
                responses.send(command)
            }
            command = croneCommandParser.decode(
                CommandEncryptionProvider(this@ReaderTransportImpl)::invoke,
                CommandDataReader(this@ReaderTransportImpl)::invoke
            )
        }
        logger.e("Cannot receive command")
    }

    /**
     * Returns normally on the first heartbeat that is not Send.Successful, including SendFailed or
     * Timeout. Cancellation also passes through the finally block. Heartbeats are sent unencrypted
     * and take the same mutex as other sends.
     */
    internal suspend fun runHeartBeat(timeout: Long) {
        logger.d("Starting heartbeat")
        try {
            while (true) {
                logger.d("Sending heartbeat")
                val heartbeatCommand = CommandBuilder(HEARTBEAT_COMMAND, 510).build()
                val heartbeatResponse = send(heartbeatCommand, false, timeout)
                if (heartbeatResponse is Send.Successful) {
                    logger.d("Heartbeat is successful")
                } else {
                    logger.e("Heartbeat is failed for $serialNumber")
                    break
                }
                // Next heartbeat only after a full interval without any data from the reader
                delay(HEARTBEAT_INTERVAL)
                // Example: if timeSinceBoot is 20000 and the last data arrived at 17000, then 3000
                // < 5000, so it waits another 5000 ms and checks again.
                while (clock.timeSinceBoot - lastDataReceivedTime < HEARTBEAT_INTERVAL) {
                    delay(HEARTBEAT_INTERVAL)
                }
            }
        } finally {
            logger.d("Stopping heartbeat")
        }
    }

    /**
     * Any command number not listed here leaves transactionState unchanged.
     */
    internal fun updateTransactionState(command : CroneCommand) {
        when (command.command) {
            1025, 1033 -> {
                val value = command.status == 0
                logger.d("Init tx command is received, setting ongoing transaction state to $value")
                transactionState.value = value
            }

            1154, 1712 -> {
                logger.d("Transaction complete event is received, setting ongoing transaction state to false")
                transactionState.value = false
            }
        }
    }

    private suspend fun disconnectFromDockIfNotCharging(command: CroneCommand) {
        // Charging stopped event
        if (command.command == 33432) {
            logger.d("Charging stopped event received, disconnecting from dock if connected")
            // This suspends inside the receive loop, so routing of this frame waits until the
            // disconnect call returns.
            readerWriterRepository.disconnectFromDock(serialNumber)
        }
    }

    private fun handleHeartBeat(): Job = launch {
        // distinctUntilChanged keeps the same transport value from restarting the heartbeat
        // handler.
        FirstItemFilterFlow(SerialNumberFilterFlow(readerWriterRepository.connections, this@ReaderTransportImpl).flatMapLatest { it.transportTypes })
            .distinctUntilChanged()
            .collectLatest {
                // collectLatest cancels a running heartbeat loop when the active transport
                // changes.
                HeartBeatTransportChangeHandler(this@ReaderTransportImpl)(it)
            }
    }

    /**
     * The flow is cold, so each collector runs its own PoweredOnPolling.
     */
    internal fun bluetoothPoweredOn(): Flow<Boolean> = flow { PoweredOnPolling(this@ReaderTransportImpl)(this) }

    internal suspend fun isPoweredOn(): Boolean = with(readerWriterRepository) {
        val data = readPw(serialNumber)
        // True only when the data is non-null, non-empty and starts with the ASCII byte '1'. For
        // example, "1" gives true, while "0" or an empty array gives false.
        data != null && data.isNotEmpty() && data[0] == '1'.code.toByte()
    }

    internal suspend fun readData(): ByteArray? {
        val read = readerWriterRepository.read(serialNumber)
        // Only successful reads refresh the timestamp, so failed reads do not postpone the
        // heartbeat.
        if (read != null) lastDataReceivedTime = clock.timeSinceBoot
        return read
    }

    override suspend fun close() {
        logger.d("Closing transport")
        // The Job is cancelled and joined first, so the receive loop has stopped before the
        // channels it sends into are closed.
        coroutineContext[Job]?.cancelAndJoin()
        // A send already waiting in responses.receive() then fails with
        // ClosedReceiveChannelException, because send runs in the caller's context, not this Job.
        responses.close()
        events.close()
        transactionState.value = false
    }

    /**
     * readerMutex is locked before try, so unlock runs only after a successful lock. A null
     * timeout waits for a reply with no limit.
     */
    override suspend fun send(command: CroneCommand, encrypt: Boolean, timeout: Long?): Send {
        readerMutex.lock()
        try {
            return withContext(ioDispatcher) {
                // Replies left over from an earlier send that timed out are dropped before writing.
                while (responses.tryReceive().isSuccess) Unit
                if (!write(command, encrypt)) return@withContext Send.SendFailed
                val response = if (timeout != null) {
                    withTimeoutOrNull(timeout) { responses.receive() }
                } else {
                    responses.receive()
                }
                // withTimeoutOrNull yields null when the timeout expires, which maps to
                // Send.Timeout.
                if (response != null) Send.Successful(response) else Send.Timeout
            }
        } finally {
            readerMutex.unlock()
        }
    }

    /**
     * Always encrypts, and neither drains nor reads responses; any reply the reader sends is left
     * for the next send to discard.
     */
    override suspend fun sendWithoutResponse(command: CroneCommand): SendWithoutResponse {
        readerMutex.lock()
        try {
            return withContext(ioDispatcher) {
                if (write(command, true)) SendWithoutResponse.Successful else SendWithoutResponse.Failed
            }
        } finally {
            readerMutex.unlock()
        }
    }

    override fun setEncryption(encryption: ChannelEncryption) {
        // Applies to the next write with encrypt set; frames already written are unaffected.
        this.encryption = encryption
    }

    override fun toString(): String = "ReaderTransport[$serialNumber]"

    /**
     * Finds the stored reader whose serial matches, takes its channel encryption, encrypts the
     * challenge read from the reader into a buffer of the same size, and writes it back. No
     * storage, no matching reader, no key, no challenge, or the 5000 ms limit expiring all give
     * false. Only a writeCn result of true gives true.
     */
    override suspend fun wakeUp(): Boolean = withTimeoutOrNull(5000) {
        val channelEncryption = storageProvider()
            ?.run {
                readers.query().firstOrNull { it.second.serial == serialNumber }?.first
                    ?.let { encryptionKeys.encryption(it) }
            }
            ?: return@withTimeoutOrNull false

        val scrambledChallengeNumber = readerWriterRepository.readCn(serialNumber)
            ?: return@withTimeoutOrNull false

        val ecnoded = ByteArray(scrambledChallengeNumber.size)
        channelEncryption.encrypt(scrambledChallengeNumber, output = ecnoded)
        readerWriterRepository.writeCn(serialNumber, ecnoded)
    } == true

    companion object {
        private const val HEARTBEAT_COMMAND: Short = 1
        /**
         * Used both as the pause after each successful heartbeat and as the quiet window
         * runHeartBeat requires since the last received data.
         */
        private const val HEARTBEAT_INTERVAL = 5000L
    }
}
