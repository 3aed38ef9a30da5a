package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.manager.CommandDebugger
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

internal class DatecsReaderV3(
    private val ioDispatcher: CoroutineDispatcher,
    private val name: String,
    private val bluetoothAddress: String,
    private val color: ReaderColor,
    private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig>,
    private val readerTransportRepository: ReaderTransportRepository,
    private val loop: EventsLoop = EventsLoop.readers,
    initialState: DatecsReader.State = DatecsReader.State.Initial
) : DatecsReader, MultiTransportReader {

    /**
     * AssertionError is an Error, not an Exception, so a catch of Exception will not intercept it.
     */
    class UnexpectedActionForState(state: ReaderState, action: Action) : AssertionError(
        "Action $action is not supported in state $state"
    )

    class UnexpectedResponseForState(state: ReaderState, response: CroneCommand) : AssertionError(
        "Command $response is not expected in state $state"
    )

    private val logger = Log.datecsReaderV3.get(bluetoothAddress)

    private val sequence = SequenceNumberImpl()

    /**
     * Every transition is logged with both the old and the new state.
     */
    private val _state: MutableState<ReaderState> = MutableState.create(initialState) { old, new ->
        logger.d("State changed from $old to $new")
    }
    override val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state

    private val readerCommandsMutex = Mutex()

    private var previousActiveTransportType: TransportType? = null

    override val activeTransportType = MutableStateFlow<TransportType?>(null)

    var serialNumber: String = ""
    /**
     * The separate Job means cancelling this scope cancels only coroutines launched in it.
     */
    private var scope = CoroutineScope(ioDispatcher + Job())

    private var userConfig: UserConfig? = null

    /**
     * Caches the latest config. userConfig stays null until the first onNext.
     */
    private val userConfigObserver = object : StateObserver<UserConfig> {
        override fun onNext(state: UserConfig) {
            userConfig = state
        }
    }

    /**
     * In TransactionAuthBatch every response is recorded as an event and moves the state to
     * Standby, keeping the approved and declined payloads.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState =
        DatecsReader.State.TransactionAuthBatchStandby(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events + response,
            current.approvedPayload,
            current.declinedPayload
        )

    /**
     * Connect only starts from Initial or Disconnected. A repeated Connect in any other state
     * leaves the state as it is.
     */
    private fun reduce(current: ReaderState, connect: Action.Connect): ReaderState =
        if (current is ReaderState.Initial || current is ReaderState.Disconnected) {
            DatecsReader.State.AttachedToTransport
        } else {
            current
        }

    /**
     * Returns the state untouched when not connected; a connected state turns the action into a
     * thrown error.
     */
    private fun throwIfConnected(current: ReaderState, action: Action): ReaderState =
        if (isConnected(current)) {
            throw UnexpectedActionForState(current, action)
        } else {
            current
        }

    /**
     * Only DeepSleep reacts to a sleep check, by reconnecting. Every other state is left alone.
     */
    private fun reduce(current: ReaderState, sleep: Action.CheckSleep): ReaderState =
        if (current is DatecsReader.State.DeepSleep) {
            DatecsReader.State.Connecting
        } else {
            current
        }

    /**
     * Disconnect is idempotent. States already idle or disconnecting are returned unchanged.
     */
    private fun reduce(current: ReaderState, disconnect: Action.Disconnect): ReaderState =
        when (current) {
            is ReaderState.Initial,
            is ReaderState.Disconnecting,
            is ReaderState.Disconnected -> current

            else -> DatecsReader.State.Disconnecting
        }

    private fun throwIfConnected(current: ReaderState, response: CroneCommand): ReaderState =
        if (isConnected(current)) {
            throw UnexpectedResponseForState(current, response)
        } else {
            current
        }

    /**
     * Losing the transport maps each state to its detached counterpart. Any state not listed
     * becomes Disconnected.
     */
    private fun reduce(current: ReaderState, transport: Action.DisconnectTransport): ReaderState =
        when {
            // A reboot during an update drops the transport, so it continues as UpdateApplying
            // with info, stats and configuration kept.
            current is UpdateReaderStates.Rebooting ->
                DatecsReader.State.UpdateApplying(current.info, current.stats, current.configuration)

            current is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting
            current is DatecsReader.State.FallingInSleep -> DatecsReader.State.DeepSleep

            // The same state is rebuilt with the trailing flag set to true. Transaction data is
            // kept so the flow can finish after detaching.
            current is DatecsReader.State.TransactionValidating ->
                DatecsReader.State.TransactionValidating(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.response,
                    true
                )

            current is DatecsReader.State.TransactionValidated ->
                DatecsReader.State.TransactionValidated(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload,
                    true
                )

            // A pending approval turns the loss into FastContactlessCommandFailed. With no
            // approved payload, the reader is simply Disconnected.
            current is DatecsReader.State.TransactionAuthBatchWaiting -> {
                if (current.approvedPayload != null) {
                    DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig
                    )
                } else {
                    DatecsReader.State.Disconnected
                }
            }

            current is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig
            )

            current is DatecsReader.State.SignatureCollected ->
                DatecsReader.State.SignatureCollected(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.merchantInfo,
                    current.payload,
                    current.signature,
                    true
                )

            // An approved transaction counts as completed and keeps its payload, even though the
            // reader is gone.
            current is DatecsReader.State.TransactionApproved ->
                DatecsReader.State.TransactionCompletedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )

            else -> DatecsReader.State.Disconnected
        }

    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchStandby,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState =
        DatecsReader.State.TransactionAuthBatchStandby(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events + response
        )

    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchWaiting,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState =
        // A response matching the awaited command is a result; anything else is an event
        if (command != null && command.sequence == response.sequence) {
            // The awaited command's answer goes back to TransactionAuthBatch with its raw data
            // appended to results. Events and both payloads are carried over unchanged.
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results + response.rawData(),
                current.events,
                current.approvedPayload,
                current.declinedPayload
            )
        } else {
            // A response that does not match keeps the waiting state and the awaited command, so a
            // later matching response can still complete it. With a null command, every response
            // lands here.
            DatecsReader.State.TransactionAuthBatchWaiting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results,
                current.events + response,
                current.command,
                current.approvedPayload,
                current.declinedPayload
            )
        }

    /**
     * Only these connection-phase states advance to Unauthorized. Connecting is matched by
     * equality, the others by type. Connected in any other state is ignored.
     */
    private fun reduce(current: ReaderState, connected: Action.Connected): ReaderState =
        when (current) {
            DatecsReader.State.Connecting,
            is DatecsReader.State.Sleeping,
            is DatecsReader.State.AwaitingAwake,
            is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unauthorized

            else -> current
        }

    /**
     * WakingUp and Rebooting ignore this. Connecting becomes Sleeping carrying cnData, and any
     * other state is treated as falling asleep.
     */
    private fun reduce(current: ReaderState, rx: Action.AwaitingRx): ReaderState =
        when {
            current is ReaderState.WakingUp || current is UpdateReaderStates.Rebooting -> current

            current is DatecsReader.State.Connecting ->
                DatecsReader.State.Sleeping(rx.cnData)

            else -> DatecsReader.State.FallingInSleep
        }

    /**
     * A request never changes state. It is only sent or dropped. The pairing commands must come in
     * order: StartPairing from Unauthorized, then ShareConfirm, ShareNonce, DisplayCheckValue and
     * FinalizeBonding, each needing the state the previous step produced. A step sent out of order
     * is dropped.
     */
    private fun reduce(current: ReaderState, request: Action.Request): ReaderState {
        val command = request.command

        // This when is a statement, so a command type not listed here is neither sent nor logged.
        // It is silently ignored.
        when (command) {
            is DatecsReaderCommand.StartPairing ->
                if (current !is DatecsReader.State.Unauthorized) {
                    logger.d("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(command)
                }

            is DatecsReaderCommand.ShareConfirm ->
                if (current !is DatecsReader.State.PairingStarted) {
                    logger.d("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(command)
                }

            is DatecsReaderCommand.ShareNonce ->
                if (current !is DatecsReader.State.ConfirmShared) {
                    logger.d("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(command)
                }

            is DatecsReaderCommand.DisplayCheckValue ->
                if (current !is DatecsReader.State.NonceShared) {
                    logger.d("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(command)
                }

            is DatecsReaderCommand.FinalizeBonding ->
                if (current !is DatecsReader.State.CheckValueConfirmed) {
                    logger.d("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(command)
                }

            is DatecsReaderCommand.DebugCommand -> doSend(request.command)

            is ManagerReaderCommand.GetInfo ->
                if (current !is ReaderState.Unknown) {
                    logger.d("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(command)
                }

            is ReaderConfigurator.Command.BatchCommand ->
                if (current !is DatecsReader.State.ConfigurationBatch) {
                    logger.d("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(command)
                }

            is DatecsUpdateDescriptorsFetcher.Command.RunCommand ->
                if(current !is DatecsReader.State.FetchUpdateDescriptorsBatch) {
                    logger.d("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(command)
                }

            is DatecsDescriptorsFetcherCommands.RunCommand ->
                if (current !is DatecsReader.State.FetchDescriptorsBatch) {
                    logger.d("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(command)
                }
        }
        return current
    }

    private fun reduce(current: ReaderState, response: Action.Response): ReaderState {
        // Branches are tried in order and the first match wins. Batch and auth-batch states take
        // every response, even an invalid one, before the validity check below. CommandDebugger is
        // notified only for responses that reach the command-code dispatch.
        return when {
            current is DatecsReader.State.ConfigurationBatch ->
                onConfigurationResponse(current, response.request, response.response)

            current is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
                onFetchUpdateDescriptorsResponse(current, response.request, response.response)
            }
            current is DatecsDescriptorsFetcherStates -> onFetchDescriptorsResponse(current, response.request, response.response)

            current is DatecsReader.State.TransactionAuthBatch ->
                onOnlineAuthResponse(current, response.request, response.response)

            current is DatecsReader.State.TransactionAuthBatchStandby ->
                onOnlineAuthResponse(current, response.request, response.response)

            current is DatecsReader.State.TransactionAuthBatchWaiting ->
                onOnlineAuthResponse(current, response.request, response.response)

            current is DatecsReader.State.UpdateBatching -> onUpdateBatchResponse(current, response.request, response.response)

            // Outside the batch states, an invalid response is not dispatched; it drives the
            // reader to Disconnecting whatever the current state.
            !response.response.isValid -> {
                logger.d("Not valid command received: ${response.response}")
                DatecsReader.State.Disconnecting
            }

            // Dispatch by the reader's command code
            else -> when (response.response.command) {
                257 -> onDeviceInfo(current, response.response)
                258 -> onCardStatus(current, response.response)
                261 -> onSetBrightness(current, response.response)
                1025 -> onInitTransaction(current, response.response)
                1027 -> onTransactionCanceled(current, response.response)
                1032 -> onOfflineAuthFinished(current, response.response)
                1033 -> onInitGratuity(current, response.response)
                1153 -> onOnlineAuthRequired(current, response.response)
                1154 -> onTransactionCompleted(current, response.response)
                1155 -> onOnlinePinCompleted(current, response.response)
                1178 -> onPinEntranceStarted(current, response.response)
                1180 -> onPinEntranceCanceled(current, response.response)
                1183 -> onPinDigitEntered(current, response.response)
                // Both codes are handled as display text.
                1281, 1289 -> onDisplayText(current, response.response)
                1296 -> onDisplayScreen(current, response.response)
                1712 -> onTippingCompleted(current, response.response)
                1713 -> onTippingInProgress(current, response.response)
                2049 -> onStartPairing(current, response.response)
                2050 -> onConfirmShared(current, response.response)
                2051 -> onNonceShared(current, response.response)
                2052 -> onDisplayCheckValue(current, response.response)
                2053 -> onFinalizeBonding(current, response.response)
                32932 -> onCompletePairing(current, response.response)
                // Insert, swipe and contactless read share one handler, differing only in the
                // presence state passed. Removal, code 33172, has its own handler.
                33171 -> onCardPresented(current, CardPresenceState.CardInserted)
                33172 -> onCardRemoved(current, response.response)
                33173 -> onCardPresented(current, CardPresenceState.CardSwiped)
                33174 -> onCardPresented(current, CardPresenceState.CtlsCardRead)
                33182 -> onDeviceCvmRequired(current, response.response)
                33185 -> onTryOtherCard(current, response.response)
                33186 -> onTryOtherInterface(current, response.response)
                // The two charge codes map to charging true and false.
                33431 -> onChargeStateChanged(current, true)
                33432 -> onChargeStateChanged(current, false)
                else -> {
                    // An unknown code is logged and leaves the state unchanged.
                    logger.e("Unknown command received: ${response.response}")
                    current
                }
            }
                .also { CommandDebugger.onCommandResponse(response.response) }
        }
    }
}
