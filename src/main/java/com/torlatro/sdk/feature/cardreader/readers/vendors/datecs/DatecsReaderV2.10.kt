package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.ComType
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.SendWithoutResponse
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

@Suppress("USELESS_CAST")
internal class DatecsReaderV2 constructor(
    private val name: String,
    private var serialNumber: String,
    private val readerTransportRepository: ReaderTransportRepository,
    private val backgroundCommandsManager: DatecsBackgroundCommandsManager,
    timer: Timer,
    private val paymentIdGenerator: PaymentIdGenerator,
    private val allTxTimeMarker: TimeMarker,
    private val possibleConfig: DatecsReaderConfig?,
    private val secureRandom: SecureRandom,
    restoredState: ReaderState?,
    override val encryption: ChannelEncryption,
    private val loop: EventsLoop,
    private val softwareUpdater: DatecsSoftwareUpdater,
    val logger: Logger,
    val analyticsClient: AnalyticsClient,
    private var scope: CoroutineScope
) : DatecsReader, MultiTransportReader {
    /**
     * This stays null until the transport state flow emits its first value.
     */
    override val activeTransportType = MutableStateFlow<TransportType?>(null)
    private var previousTransportType: TransportType? = null
    private val readerCommandsMutex = Mutex()
    override val comType: ComType
        get() = com.torlatro.sdk.feature.cardreader.readers.core.ComType.BT_CLASSIC

    /**
     * A whole transaction is timed with the transaction timeout and ends in TransactionTimeout.
     */
    private val transactionTimeoutContext = TimeoutContext(
        loop,
        timer,
        ReaderTimeout.BT_CLASSIC_TRANSACTION,
        Action.TransactionTimeout,
        logger
    )

    /**
     * Supplementary commands use a separate timeout context, which posts InternalTimeout.
     */
    private val internalTimeoutContext = TimeoutContext(
        loop,
        timer,
        ReaderTimeout.SUPPLEMENTARY_COMMAND,
        Action.InternalTimeout,
        logger
    )

    sealed class Action {
        data class Connect(val transportType: TransportType) : Action()
        object TransactionTimeout : Action()
        object InternalTimeout : Action()
        class NotReady(val operation: String) : Action()
        object Disconnected : Action()
        class TransactionError(val throwable: Throwable) : Action()
        class Response(val command: CroneCommand, val response: CroneCommand) : Action()
        object CommandTimeout : Action()
        object CommandNotSent : Action()
        class Update(val info: Info) : Action()
        class UpdateError(val info: Info) : Action()
        class UpdateException(val throwable: Throwable) : Action()
    }

    override fun queue(transaction: Transaction, controller: ClientTransactionController) {
        logger.e("queue not implemented")
    }

    private fun onUpdateBatchResponse(
        current: DatecsReader.State.UpdateBatching,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        // A response whose sequence differs from the sent command's is ignored and the current
        // state is returned unchanged.
        if (command?.sequence != response.sequence) return current
        val status = current.stats.updateStatus
        // Results can only be collected into an in-progress update, so any other status here means
        // the state is inconsistent and an AssertionError is thrown.
        if (status !is DatecsSoftwareUpdater.Status.InProgress) {
            throw AssertionError("Not expected update status [$status] for current state [$current]")
        }
        // Each matching response appends its raw data to the collected results, while commands and
        // context carry over as they are.
        val updateStatus = DatecsSoftwareUpdater.Status.InProgress(
            status.results + response.rawData(),
            status.commands,
            status.context
        )
        val stats = current.stats.copy(updateStatus = updateStatus)
        // Without a transaction the reader returns to UpdateBatch; with one, it moves to
        // TransactionStarted carrying that transaction and the new stats.
        return when (current.transaction) {
            null -> DatecsReader.State.UpdateBatch(current.info, stats, current.configuration)
            else -> DatecsReader.State.TransactionStarted(
                current.info,
                stats,
                current.configuration,
                current.transaction
            )
        }
    }

    /**
     * Actions go through the events loop, so state handling runs on the loop rather than on the
     * coroutine that produced the result.
     */
    private fun post(action: Action) = loop.post { this.action(action) }

    private fun sendCommandToTransport(command: CroneCommand, hasResponse: Boolean = true) {
        scope.launch {
            // Only one command is in flight towards the reader at a time.
            readerCommandsMutex.withLock {
                // Commands that expect a reply turn every Send outcome into an Action, including
                // the response paired with its command.
                if (hasResponse) {
                    when (val result = readerTransportRepository.sendCommand(serialNumber, command)) {
                        is Send.Successful -> post(Action.Response(command, result.response))
                        is Send.SendFailed?, is Send.ReceiveFailed -> post(Action.CommandNotSent)
                        is Send.Timeout -> post(Action.CommandTimeout)
                    }
                } else {
                    // Commands sent without a reply post nothing on success and only report a
                    // failure or timeout.
                    when (readerTransportRepository.sendCommandWithoutResponse(serialNumber, command)) {
                        is SendWithoutResponse.Successful -> Unit
                        is SendWithoutResponse.Failed?, is SendWithoutResponse.Timeout -> post(Action.CommandNotSent)
                    }
                }
            }
        }
    }

    private fun setTransportEncryption(encryption: ChannelEncryption) {
        readerTransportRepository.setEncryption(serialNumber, encryption)
    }

    private fun updateTransportState() =
        readerTransportRepository.readerTransportTypeState(name).onEach {
            // The old value is kept before overwriting so the transport used before a switch stays
            // known.
            previousTransportType = activeTransportType.value
            activeTransportType.value = it
        }.launchIn(scope)

    private fun wakeUpReader(wakeupChain: ByteArray) {
        scope.launch {
            readerTransportRepository.wakeUpReader(serialNumber)
        }
    }
}
