package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.PaymentCanceledMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.ThankYouMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Completed
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Failing
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorStateReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderScreen
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState.Disconnected
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates.Rebooting
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.manager.CommandDebugger
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.CancelGratuityRequested
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.CancelingGratuity
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationCommunicationFinished
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationFailing
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationResult
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationStarted
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationStarting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Disconnecting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.DisplayApprovedMessage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchDescriptorsBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchDescriptorsCanceled
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchUpdateDescriptors
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchUpdateDescriptorsBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchingBatteryStats
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.GratuityErrorMessageShown
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.GratuityProvided
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.GratuityTypeNotSupported
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.HasDescriptors
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.HasFinalAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.HasGratuityValue
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Invalid
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.NotConfigured
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.PairingFinished
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Ready
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthBatchWaiting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessCommandFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionDeclined
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionStarted
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Unauthorized
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Unknown
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateBatching
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateStarted
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.VerifyKey
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.WaitingForAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.WaitingForGratuity
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.DatecsDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayPromptPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayScreenCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildSetBrightnessCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toTippingCompletedEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toTippingEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.offline.toOfflineReceiptData
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.SendWithoutResponse
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal val Log.Companion.datecsReaderV3: Log by lazy { Log.get("DatecsReaderV3") }

/**
 * File-private; the same reset key string is used in DatecsReaderV2.kt.
 */
private const val FEATURE_RESET = "payments-sdk-android-cardreader-reset"

private const val FEATURE_SET_BRIGHTNESS = "payments-sdk-android-set-brightness"

internal class DatecsReaderV3(
    private val ioDispatcher: CoroutineDispatcher,
    private val name: String,
    private val bluetoothAddress: String,
    private val color: ReaderColor,
    private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig?>,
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
     * Every state change passes through mutate, which sends what the new state calls for.
     */
    private val _state: MutableState<ReaderState> = MutableState.create(initialState, ::mutate)
    override val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state

    private val readerCommandsMutex = Mutex()

    override var previousActiveTransportType: TransportType? = null
        private set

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
    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(state: UserConfig?) {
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
        if (current.isConnected()) {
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
        if (current.isConnected()) {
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
            current.events + response,
            current.approvedPayload,
            current.declinedPayload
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

    private fun reduce(current: ReaderState, action: Action.SetEncryption): ReaderState =
        when (current) {
            is Unauthorized -> VerifyKey(action.encryption)
            is PairingFinished -> {
                // The transport encryption is applied inside the reducer, before Unknown is
                // returned. Reducing this action has that side effect whether or not the returned
                // state is kept.
                setTransportEncryption(action.encryption)
                Unknown
            }
            else -> current
        }

    /**
     * Only an unauthorized reader can be marked invalid. Any other state goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, action: Action.SetKeyIsInvalid): ReaderState =
        when (current) {
            is Unauthorized -> Invalid
            else -> throwIfConnected(current, action)
        }

    /**
     * A timeout during an auth batch that already holds an approved payload keeps the transaction
     * alive as a fast contactless failure instead of disconnecting. Only the payload's presence is
     * checked; the payload itself is not passed on.
     */
    private fun reduce(current: ReaderState, action: Action.CommandTimeout): ReaderState =
        when (current) {
            is TransactionAuthBatchWaiting ->
                current.approvedPayload
                    ?.let {
                        TransactionAuthFastContactlessCommandFailed(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                        )
                    } ?: Disconnecting
            is DisplayApprovedMessage ->
                if (current.isFastContactlessTx) {
                    // Only a fast contactless transaction keeps its approved payload on failure.
                    // Any other approved message display disconnects.
                    TransactionAuthFcDisplayApprovedMessageFailed(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload,
                    )
                } else {
                    Disconnecting
                }
            is Disconnected,
            is Rebooting,
            -> current
            else -> Disconnecting
        }

    /**
     * This reduces exactly like CommandTimeout, so a change to one branch here has to be made
     * there as well.
     */
    private fun reduce(current: ReaderState, action: Action.CommandNotSent): ReaderState =
        when (current) {
            is TransactionAuthBatchWaiting ->
                current.approvedPayload
                    ?.let {
                        TransactionAuthFastContactlessCommandFailed(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                        )
                    } ?: Disconnecting
            is DisplayApprovedMessage ->
                if (current.isFastContactlessTx) {
                    TransactionAuthFcDisplayApprovedMessageFailed(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload,
                    )
                } else {
                    Disconnecting
                }
            is Disconnected,
            is Rebooting,
            -> current
            else -> Disconnecting
        }

    /**
     * Configuration can start only from NotConfigured. From any other state the request is
     * ignored.
     */
    private fun reduce(current: ReaderState, action: Action.ConfigurationStart): ReaderState =
        when (current) {
            is NotConfigured ->
                ConfigurationStarting(
                    current.info,
                    action.message,
                    action.context,
                )
            else -> current
        }

    /**
     * Every batch starts with an empty result list. A further batch sent from ConfigurationResult
     * begins a new round rather than adding to the previous one.
     */
    private fun reduce(current: ReaderState, action: Action.ConfigurationBatch): ReaderState =
        when (current) {
            is ConfigurationStarted ->
                ConfigurationBatch(
                    current.info,
                    current.configurationContext,
                    action.commands,
                    emptyList(),
                    action.context,
                )
            is ConfigurationResult ->
                ConfigurationBatch(
                    current.info,
                    current.configurationContext,
                    action.commands,
                    emptyList(),
                    action.context,
                )
            else -> current
        }

    /**
     * Only these four configuration states take the failure. ConfigurationStarting is not among
     * them, so a failure reported there leaves the state as it is.
     */
    private fun reduce(current: ReaderState, action: Action.ConfigurationFailed): ReaderState =
        when (current) {
            is ConfigurationStarted -> ConfigurationFailing(current.info, action.error, action.message)
            is ConfigurationBatch -> ConfigurationFailing(current.info, action.error, action.message)
            is ConfigurationCommunicationFinished -> ConfigurationFailing(current.info, action.error, action.message)
            is ConfigurationResult -> ConfigurationFailing(current.info, action.error, action.message)
            else -> current
        }

    /**
     * The named commands and support flags are recorded only after a batch result; from any other
     * state the action is ignored.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.FinishConfigurationCommand,
    ): ReaderState =
        when (current) {
            is ConfigurationResult ->
                ConfigurationCommunicationFinished(
                    current.info,
                    action.namedCommands,
                    action.softwareUpdate,
                    action.pinByPassSupport,
                    action.storeAndForwardSupported,
                )
            else -> current
        }

    /**
     * Configuration can finish straight from ConfigurationStarted, skipping the batch rounds, or
     * after the batch communication has finished.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.ConfigurationDone,
    ): ReaderState =
        when (current) {
            is ConfigurationCommunicationFinished ->
                FetchUpdateDescriptors(
                    current.info,
                    action.configuration,
                )
            is ConfigurationStarted ->
                FetchUpdateDescriptors(
                    current.info,
                    action.configuration,
                )
            else -> throwIfConnected(current, action)
        }

    private fun reduce(
        current: ReaderState,
        action: Action.ConfigurationBatchResult,
    ): ReaderState =
        when (current) {
            is ConfigurationBatch ->
                ConfigurationResult(
                    current.info,
                    current.configurationContext,
                    action.result,
                    action.context,
                )
            else -> throwIfConnected(current, action)
        }

    /**
     * Returning from ConfigurationFailed to NotConfigured keeps the reader info, so
     * ConfigurationStart can be accepted again.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetNotConfiguredState,
    ): ReaderState =
        when (current) {
            is ConfigurationFailed -> NotConfigured(current.info)
            else -> throwIfConnected(current, action)
        }

    /**
     * The descriptor batch starts with an empty result list and keeps the configuration already
     * obtained.
     */
    private fun reduce(current: ReaderState, action: Action.UpdateDescriptorsBatch): ReaderState =
        when (current) {
            is FetchUpdateDescriptors ->
                FetchUpdateDescriptorsBatch(
                    current.info,
                    current.configuration,
                    action.commands,
                    emptyList(),
                    action.context,
                )
            else -> throwIfConnected(current, action)
        }

    /**
     * Both the unbatched and the batched descriptor fetch lead to battery stats. Stats are built
     * new from the reported status alone.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateDescriptorsDone,
    ): ReaderState =
        when (current) {
            is FetchUpdateDescriptors -> {
                FetchingBatteryStats(
                    current.info,
                    current.configuration,
                    CardReaderStats.create(updateStatus = action.status),
                )
            }
            is FetchUpdateDescriptorsBatch -> {
                FetchingBatteryStats(
                    current.info,
                    current.configuration,
                    CardReaderStats.create(updateStatus = action.status),
                )
            }
            else -> throwIfConnected(current, action)
        }

    /**
     * A failed update descriptor fetch is handled as a configuration failure and follows the same
     * failing path.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateDescriptorsFailed,
    ): ReaderState =
        when (current) {
            is FetchUpdateDescriptors -> {
                ConfigurationFailing(
                    current.info,
                    action.error,
                    action.message,
                )
            }
            is FetchUpdateDescriptorsBatch -> {
                ConfigurationFailing(
                    current.info,
                    action.error,
                    action.message,
                )
            }
            else -> throwIfConnected(current, action)
        }

    private fun reduce(
        current: ReaderState,
        action: Action.StartTransaction,
    ): ReaderState {
        // UpdateBatching keeps its in-flight command and only stores the transaction. It is not a
        // TransactionStarted, so it does not switch brightness either. The other update states
        // drop the update and start the transaction at once.
        val newState =
            when (current) {
                is Ready ->
                    TransactionStarted(
                        current.info,
                        current.stats,
                        current.configuration,
                        action.transaction,
                    )
                is WaitingForAmount ->
                    TransactionStarted(
                        current.info,
                        current.stats,
                        current.configuration,
                        action.transaction,
                    )
                is UpdateStarted ->
                    TransactionStarted(
                        current.info,
                        current.stats,
                        current.configuration,
                        action.transaction,
                    )
                is UpdateFailed ->
                    TransactionStarted(
                        current.info,
                        current.stats,
                        current.configuration,
                        action.transaction,
                    )
                is UpdateBatch ->
                    TransactionStarted(
                        current.info,
                        current.stats,
                        current.configuration,
                        action.transaction,
                    )
                is UpdateBatching ->
                    UpdateBatching(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.command,
                        action.transaction,
                    )
                else -> throwIfConnected(current, action)
            }

        // A started transaction switches the reader display to full brightness first
        return if (newState is TransactionStarted) createSwitchingBrightnessOrNext(100, newState) else newState
    }

    /**
     * Descriptor fetching needs a final amount first. The batch starts with no results.
     */
    private fun reduce(current: ReaderState, action: Action.DescriptorFetcherBatch): ReaderState =
        when (current) {
            is HasFinalAmount -> {
                FetchDescriptorsBatch(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    action.commands,
                    emptyList(),
                )
            }
            else -> throwIfConnected(current, action)
        }

    /**
     * A descriptor fetch failure declines the transaction with the action's reason and no
     * throwable.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.DescriptorFetcherFailed,
    ): ReaderState =
        when (current) {
            is HasFinalAmount -> {
                TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    transactionConfig = null,
                    reason = action.reason,
                )
            }
            else -> throwIfConnected(current, action)
        }

    /**
     * If descriptor fetching was canceled before the result arrived, the descriptors are
     * discarded. The transaction is declined with the reason stored when it was canceled.
     */
    private fun reduce(current: ReaderState, action: Action.SetHasDescriptors): ReaderState =
        when (current) {
            is FetchDescriptorsCanceled ->
                TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    transactionConfig = null,
                    reason = current.reason,
                )
            is FetchDescriptorsBatch ->
                HasDescriptors(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    action.descriptors,
                )
            else -> throwIfConnected(current, action)
        }

    private fun reduce(
        current: ReaderState,
        action: Action.RequestGratuity,
    ): ReaderState {
        // A gratuity request applies only while the reader is in a transaction state for the same
        // transaction id. A request for another transaction, or one arriving outside any
        // transaction state, returns the current state unchanged instead of going to
        // throwIfConnected.
        if (current is TransactionReaderStates && current.transaction.id == action.transaction.id) {
            // Only Total, Extra and Percent count as supported. Any other request type is
            // unsupported whatever the reader version is.
            val supportedGratuityType =
                when (action.requestType) {
                    is GratuityRequestType.Total,
                    -> true
                    is GratuityRequestType.Extra,
                    -> true
                    is GratuityRequestType.Percent,
                    -> true
                    else -> false
                }
            // The reader's software version must reach the type's minimum. For example, a minimum
            // of 400 with a reader at 399 gives GratuityTypeNotSupported, while 400 passes.
            val gratuityTypeSupported =
                supportedGratuityType && current.info.software.softwareVersionCode >= action.requestType.minPAVersionCode
            val newState =
                when {
                    // The support check is evaluated before any state check. An unsupported type
                    // therefore moves every matching transaction state to
                    // GratuityTypeNotSupported, including states the later branches would have
                    // kept.
                    !gratuityTypeSupported ->
                        GratuityTypeNotSupported(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            action.requestType,
                            action.maxPercentage,
                            action.allowCents,
                        )
                    // Each WaitingForGratuity takes the next value from the shared sequence for
                    // its crone command. No other path in this function advances the counter.
                    current is TransactionStarted ||
                        current is GratuityErrorMessageShown ->
                        WaitingForGratuity(
                            current.info,
                            current.stats,
                            current.configuration,
                            action.transaction,
                            action.requestType,
                            action.maxPercentage,
                            action.allowCents,
                            action.command.toCroneCommand(sequence.nextValue()),
                        )
                    // A late request after the transaction is declined, failing or completed is
                    // dropped. The return exits the whole function with the current state, so it
                    // never reaches newState.
                    current is TransactionDeclined || current is Failing || current is Completed ->
                        return current
                    else -> throwIfConnected(current, action)
                }

            return newState
        }
        return current
    }

    private fun reduce(
        current: ReaderState,
        action: Action.CancelGratuity,
    ): ReaderState {
        val current =
            when (current) {
                is CancelGratuityRequested -> {
                    if (current.transaction.id == action.id) {
                        // Canceling keeps the request type, maximum percentage and cents setting
                        // of the pending request. A mismatched transaction id goes to
                        // throwIfConnected.
                        CancelingGratuity(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.requestType,
                            current.maxPercentage,
                            current.allowCents,
                            action.reason,
                        )
                    } else {
                        return throwIfConnected(current, action)
                    }
                }
                else ->
                    return throwIfConnected(current, action)
            }
        return current
    }

    /**
     * Failing the gratuity declines the transaction only from TransactionStarted or
     * GratuityProvided with a matching id. No throwable is attached.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.FailGratuity,
    ): ReaderState {
        val current =
            when (current) {
                is TransactionStarted -> {
                    if (current.transaction.id == action.id) {
                        TransactionDeclined(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            transactionConfig = null,
                            reason = action.reason,
                        )
                    } else {
                        return throwIfConnected(current, action)
                    }
                }
                is GratuityProvided -> {
                    if (current.transaction.id == action.id) {
                        TransactionDeclined(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            transactionConfig = null,
                            reason = action.reason,
                        )
                    } else {
                        return throwIfConnected(current, action)
                    }
                }
                else ->
                    return throwIfConnected(current, action)
            }
        return current
    }

    /**
     * The new state takes the transaction from the action, not the current one, so the stored
     * transaction is replaced by the one carrying the gratuity.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetGratuityValue,
    ): ReaderState {
        val current =
            when (current) {
                is TransactionStarted -> {
                    if (current.transaction.id == action.transaction.id) {
                        HasGratuityValue(
                            current.info,
                            current.stats,
                            current.configuration,
                            action.transaction,
                        )
                    } else {
                        return throwIfConnected(current, action)
                    }
                }
                is GratuityProvided -> {
                    if (current.transaction.id == action.transaction.id) {
                        // Only a GratuityProvided source has a tipping completed event to carry
                        // forward. The other sources build HasGratuityValue without one.
                        HasGratuityValue(
                            current.info,
                            current.stats,
                            current.configuration,
                            action.transaction,
                            current.tippingCompletedEvent,
                        )
                    } else {
                        return throwIfConnected(current, action)
                    }
                }
                is GratuityTypeNotSupported -> {
                    if (current.transaction.id == action.transaction.id) {
                        HasGratuityValue(
                            current.info,
                            current.stats,
                            current.configuration,
                            action.transaction,
                        )
                    } else {
                        return throwIfConnected(current, action)
                    }
                }
                else ->
                    return throwIfConnected(current, action)
            }
        return current
    }

    /**
     * Tipping settings (requestType, maxPercentage, allowCents) are carried unchanged into the
     * error state; only the error text and prompt come from the action.
     */
    private fun reduce(current: ReaderState, message: Action.ShowGratuityErrorMessage): ReaderState = when {
        current is DatecsReader.State.GratuityProvided && current.transaction.id == message.id -> {
            DatecsReader.State.ShowingGratuityErrorMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                message.error,
                message.message,
                readerPrompt = message.readerPrompt
            )
        }
        else -> throwIfConnected(current, message)
    }

    /**
     * Unlike ShowGratuityErrorMessage, a mismatched state or id is ignored here instead of going
     * through throwIfConnected. The command is kept so that closing the error can return to
     * WaitingForGratuity with it.
     */
    private fun reduce(current: ReaderState, e: Action.ShowTippingAmountError): ReaderState = when {
        current is DatecsReader.State.TippingAmountErrorReceived && current.transaction.id == e.id -> {
            DatecsReader.State.ShowingTippingAmountError(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                e.error,
                e.message,
                command = current.command,
                readerPrompt = e.readerPrompt
            )
        }
        else -> current
    }

    /**
     * There is no transaction id check, so any showing error is closed. The last argument is
     * passed as null.
     */
    private fun reduce(current: ReaderState, e: Action.CloseTippingAmountError): ReaderState = when {
        current is DatecsReader.State.ShowingTippingAmountError -> {
            DatecsReader.State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                current.command,
                null
            )
        }
        else -> current
    }

    /**
     * A failed installment can arrive either before the installment wait starts (HasGratuityValue)
     * or during it. Both end declined with a null fifth argument.
     */
    private fun reduce(current: ReaderState, installment: Action.FailInstallment): ReaderState = when {
        current is DatecsReader.State.HasGratuityValue && current.transaction.id == installment.id -> {
            DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                installment.reason
            )
        }
        current is DatecsReader.State.WaitingForInstallment && current.transaction.id == installment.id -> {
            DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                installment.reason
            )
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * This moves only to ShowingWaitingForInstallmentMessage. SelectInstallment and
     * FailInstallment accept WaitingForInstallment, a different state.
     */
    private fun reduce(current: ReaderState, installment: Action.WaitForInstallment): ReaderState = when {
        current is DatecsReader.State.HasGratuityValue && current.transaction.id == installment.id -> {
            DatecsReader.State.ShowingWaitingForInstallmentMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                installment.options,
                installment.message,
                null
            )
        }
        else -> throwIfConnected(current, installment)
    }

    private fun reduce(current: ReaderState, installment: Action.SelectInstallment): ReaderState = when {
        current is DatecsReader.State.WaitingForInstallment && current.transaction.id == installment.id -> {
            DatecsReader.State.InstallmentSelected(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                installment.option
            )
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * The id is compared against the action's transaction, and the new state takes that
     * transaction rather than current.transaction. Whatever final amount it holds replaces the
     * stored one.
     */
    private fun reduce(current: ReaderState, amount: Action.SetFinalAmount): ReaderState = when {
        current is DatecsReader.State.HasGratuityValue && current.transaction.id == amount.transaction.id -> {
            DatecsReader.State.HasFinalAmount(current.info, current.stats, current.configuration, amount.transaction)
        }
        current is DatecsReader.State.InstallmentSelected && current.transaction.id == amount.transaction.id -> {
            DatecsReader.State.HasFinalAmount(current.info, current.stats, current.configuration, amount.transaction)
        }
        else -> throwIfConnected(current, amount)
    }

    /**
     * There is no transaction id check here; any HasDescriptors state accepts the action.
     * sequence.nextValue() is evaluated only inside this branch, so a rejected InitTransaction
     * consumes no sequence number.
     */
    private fun reduce(current: ReaderState, transaction: Action.InitTransaction): ReaderState = when {
        current is DatecsReader.State.HasDescriptors -> {
            DatecsReader.State.TransactionFetchingCardState(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.descriptors,
                transaction.context,
                transaction.command.toCroneCommand(sequence.nextValue())
            )
        }
        else -> throwIfConnected(current, transaction)
    }

    private fun reduce(current: ReaderState, auth: Action.RequestAuth): ReaderState = when {
        current is DatecsReader.State.TransactionConfirmedByReader && current.transaction.id == auth.id -> {
            DatecsReader.State.TransactionAuthRequired(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                auth.config,
                auth.response
            )
        }
        else -> throwIfConnected(current, auth)
    }

    /**
     * Validation is accepted only after the reader canceled the transaction; the trailing flag
     * always starts false here.
     */
    private fun reduce(current: ReaderState, validation: Action.RequestValidation): ReaderState = when {
        current is DatecsReader.State.TransactionCanceledByReader && current.transaction.id == validation.id -> {
            DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                validation.config,
                validation.response,
                false
            )
        }
        else -> throwIfConnected(current, validation)
    }

    /**
     * A wake-up outside Sleeping is ignored. The cnValue is the only data carried into WakingUp.
     */
    private fun reduce(current: ReaderState, up: Action.WakeUp): ReaderState = when {
        current is DatecsReader.State.Sleeping -> {
            DatecsReader.State.WakingUp(current.cnValue)
        }
        else -> current
    }

    /**
     * The wake-up chain is accepted only right after WakingUp; its data is kept for the awaiting
     * state.
     */
    private fun reduce(current: ReaderState, chain: Action.SendWakeupChain): ReaderState = when {
        current is DatecsReader.State.WakingUp -> {
            DatecsReader.State.AwaitingAwake(chain.data)
        }
        else -> throwIfConnected(current, chain)
    }

    /**
     * No id check is made; both the descriptor state and an earlier initialization failure end
     * declined.
     */
    private fun reduce(current: ReaderState, failed: Action.InitTransactionFailed): ReaderState = when (current) {
        is DatecsReader.State.HasDescriptors -> DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            failed.reason
        )
        is DatecsReader.State.TransactionInitializationFailed -> DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            failed.reason
        )
        else -> throwIfConnected(current, failed)
    }

    /**
     * Only three states accept a batch for the matching transaction; anything else is returned
     * unchanged rather than passed to throwIfConnected. A new batch starts with empty results and
     * events.
     */
    private fun reduce(current: ReaderState, batch: Action.TransactionAuthorizerBatch): ReaderState = when {
        current is DatecsReader.State.TransactionAuthCanceled && current.transaction.id == batch.id -> {
            // A canceled auth skips the batch and validates straight away, with the cancel event's
            // raw data as the only response.
            DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.transactionConfig,
                listOf(current.event.rawData()),
                false
            )
        }
        current is DatecsReader.State.TransactionAuthRequired && current.transaction.id == batch.id -> {
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.transactionConfig,
                batch.commands,
                emptyList(),
                emptyList(),
                batch.approvedPayload,
                batch.declinedPayload
            )
        }
        current is DatecsReader.State.TransactionAuthFastContactlessRequestSent && current.transaction.id == batch.id -> {
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.transactionConfig,
                batch.commands,
                emptyList(),
                emptyList(),
                batch.approvedPayload,
                batch.declinedPayload
            )
        }

        else -> current
    }

    /**
     * The command being run is recorded alongside the accumulated results and events, so standby
     * and fresh batches both resume into the same waiting shape.
     */
    private fun reduce(current: ReaderState, command: Action.TransactionAuthorizerRunCommand): ReaderState = when (current) {
        is DatecsReader.State.TransactionAuthBatch ->
            DatecsReader.State.TransactionAuthBatchWaiting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results,
                current.events,
                command.command,
                current.approvedPayload,
                current.declinedPayload
            )

        is DatecsReader.State.TransactionAuthBatchStandby ->
            DatecsReader.State.TransactionAuthBatchWaiting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results,
                current.events,
                command.command,
                current.approvedPayload,
                current.declinedPayload
            )

        else -> throwIfConnected(current, command)
    }

    /**
     * The order of these checks matters. The detached-from-reader checks run before the stopped
     * and abort checks, so a detached transaction always ends in
     * TransactionFailedDetachedFromReader, even if it was also stopped.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFailed): ReaderState {
        // An action for another transaction, or one arriving in a state without an authorizer, is
        // ignored rather than rejected.
        if (current !is TransactionAuthorizerState || current.transaction.id != failed.id) {
            return current
        }
        val state: TransactionAuthorizerState = current
        // Precedence here is detached, then isTxStopped, then sendAbort. Only the sendAbort branch
        // passes false and keeps transactionConfig on TransactionCanceling. The plain fallback
        // passes true and null.
        if (current is DatecsReader.State.TransactionAuthFastContactlessRequestSent) {
            return when {
                current.isDetachedFromReader -> DatecsReader.State.TransactionFailedDetachedFromReader(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    failed.reason
                )
                current.isTxStopped -> DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    failed.reason
                )
                failed.sendAbort -> DatecsReader.State.TransactionCanceling(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    failed.reason,
                    false,
                    null,
                    state.transactionConfig
                )
                else -> DatecsReader.State.TransactionCanceling(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    failed.reason,
                    true,
                    null,
                    null
                )
            }
        }
        if (current is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold) {
            if (current.isDetachedFromReader) {
                return DatecsReader.State.TransactionFailedDetachedFromReader(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    failed.reason
                )
            }
            return DatecsReader.State.TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                failed.reason
            )
        }
        if (current is DatecsReader.State.TransactionAuthFastContactlessApproved) {
            if (current.isDetachedFromReader) {
                return DatecsReader.State.TransactionFailedDetachedFromReader(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    failed.reason
                )
            }
            return DatecsReader.State.TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                failed.reason
            )
        }
        // && binds tighter than ||, so this reads as (TransactionAuthRequired with isTxStopped) or
        // any TransactionAuthCanceled. An auth-required state whose transaction was not stopped
        // falls through to TransactionCanceling below.
        if (current is DatecsReader.State.TransactionAuthRequired && current.isTxStopped ||
            current is DatecsReader.State.TransactionAuthCanceled
        ) {
            return DatecsReader.State.TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                failed.reason
            )
        }
        // This fallback covers every other authorizer state. It passes true and null and leaves
        // out the trailing transactionConfig that the sendAbort branch supplies.
        return DatecsReader.State.TransactionCanceling(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            failed.reason,
            true,
            null
        )
    }

    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFastContactlessFailed): ReaderState {
        if (current !is TransactionAuthorizerState || current.transaction.id != failed.id) {
            return current
        }
        val state: TransactionAuthorizerState = current
        // Only the three fast contactless result states can report being detached; every other
        // authorizer state counts as attached and ends declined.
        val detached = when (current) {
            is DatecsReader.State.TransactionAuthFastContactlessDeclined -> current.isDetachedFromReader
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> current.isDetachedFromReader
            is DatecsReader.State.TransactionAuthFastContactlessApproved -> current.isDetachedFromReader
            else -> false
        }
        if (detached) {
            return DatecsReader.State.TransactionFailedDetachedFromReader(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                failed.reason
            )
        }
        return DatecsReader.State.TransactionDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            failed.reason
        )
    }

    /**
     * A repeated done is a no-op, and so is a done that arrives during OnlinePinEntrance. Moving
     * to TransactionAuthBatchDone drops the commands, results and events.
     */
    private fun reduce(current: ReaderState, done: Action.TransactionAuthorizerBatchDone): ReaderState = when (current) {
        is DatecsReader.State.TransactionAuthBatch -> DatecsReader.State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig
        )

        is DatecsReader.State.TransactionAuthBatchStandby -> DatecsReader.State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig
        )

        is DatecsReader.State.OnlinePinEntrance -> current

        is DatecsReader.State.TransactionAuthBatchDone -> current
        else -> throwIfConnected(current, done)
    }

    /**
     * isTxStopped is carried into the request-sent state so that a later
     * TransactionAuthorizerFailed declines the transaction instead of cancelling it.
     */
    private fun reduce(current: ReaderState, request: Action.TransactionAuthorizerFastContactLessRequest): ReaderState = when {
        current is DatecsReader.State.TransactionAuthRequired
            && current.transaction.id == request.id ->
                DatecsReader.State.TransactionAuthFastContactlessRequestSent(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    isTxStopped = current.isTxStopped
                )

        else -> current
    }

    /**
     * Only a failed fast contactless command with the matching id is turned into a detached
     * failure. The reason comes from the abort action.
     */
    private fun reduce(current: ReaderState, abort: Action.TransactionAuthorizerFastContactlessAbort): ReaderState = when {
        current is TransactionAuthorizerState.FastContactlessCommandFailed
            && current.transaction.id == abort.id ->
                DatecsReader.State.TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    abort.failureReason
                )

        else -> current
    }

    /**
     * Validation succeeds only from TransactionValidating for the same id. The action's payload is
     * stored and the detached flag is kept, as on the V2 reader.
     */
    private fun reduce(current: ReaderState, action: Action.SetTransactionValidated): ReaderState = when {
        current is State.TransactionValidating && current.transaction.id == action.id -> State.TransactionValidated(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            action.payload,
            current.isDetachedFromReader
        )
        else -> current
    }

    /**
     * As on the V2 reader: a detached transaction fails, and an attached one goes back to
     * HasFinalAmount with the action's transaction.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionValidationRestart): ReaderState = when {
        current !is State.TransactionValidating || current.transaction.id != action.transaction.id -> current
        current.isDetachedFromReader && action.failureReason != null -> State.TransactionFailedDetachedFromReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            action.failureReason
        )
        else -> State.HasFinalAmount(current.info, current.stats, current.configuration, action.transaction)
    }

    // Applies an action to the current reader state and returns the resulting state: the actions
    // of the transaction's end, which have no reducer of their own.
    private fun reduceRest(
        current: ReaderState,
        action: Action,
    ): ReaderState =
        when (action) {
            is Action.TransactionRequireSignature -> {
                // A signature can only be requested after validation or after a fast contactless
                // approval. From any other state the action is handed to throwIfConnected instead
                // of being ignored. Unlike most branches here, no transaction id is compared.
                when (current) {
                    is State.TransactionValidated ->
                        State.SignatureCollecting(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.merchantInfo,
                            action.payload,
                            action.message,
                            action.readerPrompt,
                        )

                    is State.TransactionAuthFastContactlessApproved ->
                        State.SignatureCollecting(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.merchantInfo,
                            action.payload,
                            action.message,
                            action.readerPrompt,
                        )

                    else ->
                        throwIfConnected(
                            current,
                            action,
                        )
                }
            }

            is Action.TransactionSignatureCollected -> {
                when (current) {
                    is State.SignatureCollecting ->
                        if (current.transaction.id == action.id) {
                            // The signature comes from the action, while the merchant info and
                            // payload are carried over from the collecting state. The last
                            // argument always starts as false.
                            State.SignatureCollected(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.merchantInfo,
                                current.payload,
                                action.signature,
                                false,
                            )
                        } else {
                            current
                        }

                    else ->
                        current
                }
            }

            is Action.TransactionSignatureFailed -> {
                // This matches any TransactionSignatureCollectorState, not only
                // SignatureCollecting, so a signature failure declines the transaction from
                // whichever such state it arrives in.
                when (current) {
                    is TransactionSignatureCollectorState ->
                        if (current.transaction.id == action.id) {
                            State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                action.reason,
                            )
                        } else {
                            current
                        }

                    else ->
                        current
                }
            }

            is Action.SetValidationFailed -> {
                when (current) {
                    is State.TransactionValidating -> {
                        if (current.transaction.id == action.id) {
                            // A transaction detached from the reader ends in
                            // TransactionFailedDetachedFromReader rather than a plain decline,
                            // with the same reason taken from the action.
                            if (current.isDetachedFromReader) {
                                State.TransactionFailedDetachedFromReader(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    action.reason,
                                )
                            } else {
                                State.TransactionDeclined(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    action.reason,
                                )
                            }
                        } else {
                            current
                        }
                    }

                    else ->
                        current
                }
            }

            is Action.GetCardStatus -> {
                // Card status is only requested once the approved message has been shown. In every
                // other state this action has no effect.
                when (current) {
                    is State.ApprovedMessageShown ->
                        if (current.transaction.id == action.transactionId) {
                            State.WaitingCardStatus(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                            )
                        } else {
                            current
                        }

                    else ->
                        current
                }
            }

            is Action.ShowRemoveCardMessage -> {
                // This matches on the RemoveCardState.CardStatus type rather than a concrete
                // state, so any state implementing it can start the remove-card screens.
                when (current) {
                    is RemoveCardState.CardStatus ->
                        if (current.transaction.id == action.command.transactionId) {
                            val tip = current.transaction.gratuity as? GratuityInfo.Value
                            // Only a GratuityInfo.Value with an amount above zero selects the tip
                            // screen. A null gratuity, any other GratuityInfo type, or an amount
                            // of 0 all fall back to the plain remove-card message. For example, an
                            // amount of 150 goes to the tip screen and an amount of 0 does not.
                            if ((tip?.amount ?: 0L) > 0L) {
                                State.ShowingRemoveCardApprovedWithTip(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    current.payload,
                                    action.command,
                                )
                            } else {
                                State.ShowingRemoveCardMessage(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    current.payload,
                                    action.command,
                                )
                            }
                        } else {
                            current
                        }

                    is RemoveCardState.ShownRemoveCardApprovedWithTip ->
                        if (current.transaction.id == action.command.transactionId) {
                            // After the tip screen has been shown, the next ShowRemoveCardMessage
                            // for the same transaction moves on to the plain remove-card message.
                            // A tipped payment therefore shows two screens in turn, while an
                            // untipped one shows only the second.
                            State.ShowingRemoveCardMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                                action.command,
                            )
                        } else {
                            current
                        }

                    else -> current
                }
            }

            is Action.RemoveCard -> {
                // Card removal is accepted from four states, including ApprovedMessageShown, so a
                // card pulled before any remove-card prompt still reaches CardIsRemoved with the
                // payload preserved.
                when (current) {
                    is State.CardPresentStatus ->
                        if (current.transaction.id == action.transactionId) {
                            State.CardIsRemoved(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                            )
                        } else {
                            current
                        }

                    is State.ApprovedMessageShown ->
                        if (current.transaction.id == action.transactionId) {
                            State.CardIsRemoved(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                            )
                        } else {
                            current
                        }

                    is State.RemoveCardMessageShown ->
                        if (current.transaction.id == action.transactionId) {
                            State.CardIsRemoved(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                            )
                        } else {
                            current
                        }

                    is State.ShownRemoveCardApprovedWithTip ->
                        if (current.transaction.id == action.transactionId) {
                            State.CardIsRemoved(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                            )
                        } else {
                            current
                        }

                    else -> current
                }
            }

            is Action.ShowApprovedMessage ->
                when (current) {
                    is State.TransactionApproved ->
                        if (current.transaction.id == action.transactionId) {
                            // isFastContactlessTx is carried over unchanged from the approved
                            // state.
                            State.DisplayApprovedMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                                action.message,
                                action.readerPrompt,
                                current.isFastContactlessTx,
                            )
                        } else {
                            current
                        }

                    else ->
                        current
                }

            is Action.SetApprovedMessageShown ->
                when (current) {
                    is State.ShowingApprovedMessage -> {
                        // Branches are tried in order, so a state that is both
                        // ShowingApprovedMessage and TransactionReaderStates.Approved takes this
                        // first branch. Both branches build the same ApprovedMessageShown.
                        if (current.transaction.id == action.transactionId) {
                            State.ApprovedMessageShown(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                            )
                        } else {
                            current
                        }
                    }
                    is TransactionReaderStates.Approved -> {
                        // An Approved state that is not ShowingApprovedMessage moves straight to
                        // ApprovedMessageShown without a showing step.
                        if (current.transaction.id == action.transactionId) {
                            State.ApprovedMessageShown(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload
                            )
                        } else {
                            current
                        }
                    }
                    else -> current
                }

            is Action.ShowThankYouMessage ->
                when (current) {
                    is State.CardIsRemoved ->
                        if (current.transaction.id == action.transactionId) {
                            State.ShowingThankYouMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                                action.message,
                                action.readerPrompt,
                            )
                        } else {
                            current
                        }
                    else -> current
                }

            is Action.ShowPaymentCanceledMessage ->
                when (current) {
                    is State.TransactionDeclined -> {
                        if (current.transaction.id == action.transactionId) {
                            // When showFailureMessage is false, the showing step is skipped and
                            // the state goes straight to PaymentCanceledMessageShown, leaving the
                            // action's message and prompt unused. Neither canceled-message state
                            // carries transactionConfig.
                            if (current.showFailureMessage) {
                                State.ShowingPaymentCanceledMessage(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.reason,
                                    action.message,
                                    action.readerPrompt,
                                )
                            } else {
                                State.PaymentCanceledMessageShown(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.reason,
                                )
                            }
                        } else {
                            current
                        }
                    }
                    else -> current
                }

            is Action.TransactionAuthorizerFastContactlessDeclinedOnHold ->
                when (current) {
                    is State.TransactionAuthBatch ->
                        State.TransactionAuthFastContactlessDeclinedOnHold(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.declinedPayload,
                            false,
                        )
                    is State.TransactionAuthBatchStandby ->
                        State.TransactionAuthFastContactlessDeclinedOnHold(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.declinedPayload,
                            false,
                        )
                    is State.OnlinePinEntrance,
                    is State.TransactionAuthFastContactlessDeclinedOnHold,
                    -> current
                    else -> throwIfConnected(current, action)
                }

            is Action.TransactionAuthorizerFastContactlessApproveOnHold ->
                when (current) {
                    is State.TransactionAuthBatch ->
                        State.TransactionAuthFastContactlessApproveOnHold(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.approvedPayload,
                            false,
                        )
                    is State.TransactionAuthBatchStandby ->
                        State.TransactionAuthFastContactlessApproveOnHold(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.approvedPayload,
                            false,
                        )
                    is State.OnlinePinEntrance,
                    is State.TransactionAuthFastContactlessApproveOnHold,
                    -> current
                    else -> throwIfConnected(current, action)
                }

            is Action.TransactionAuthorizerFastContactlessRestart ->
                when (current) {
                    is State.TransactionAuthFastContactlessDeclined -> {
                        // Only the ids are compared here. HasFinalAmount is built from
                        // action.transaction, not the current one, and drops transactionConfig, so
                        // the restarted flow starts from the transaction the action supplies.
                        if (current.transaction.id == action.transaction.id) {
                            // When the transaction is detached from the reader, the restart ends
                            // it as failed with the action's failureReason instead.
                            if (current.isDetachedFromReader) {
                                State.TransactionFailedDetachedFromReader(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    action.failureReason,
                                )
                            } else {
                                State.HasFinalAmount(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    action.transaction,
                                )
                            }
                        } else {
                            current
                        }
                    }
                    else -> current
                }

            is Action.TransactionAuthorizerFinishOfflineAuth -> {
                when (current) {
                    is State.TransactionAuthRequired -> {
                        // Offline auth can only be finished from TransactionAuthRequired. The
                        // online auth event from the action is stored on the new state.
                        if (current.transaction.id == action.id) {
                            State.TransactionAuthOfflineAuthFinishing(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                action.onlineAuthEvent,
                            )
                        } else {
                            current
                        }
                    }
                    else -> current
                }
            }

            is Action.TransactionAuthorizerParseOfflineOnlineAuth -> {
                when (current) {
                    is State.TransactionOfflineTxCompleted -> {
                        if (current.transaction.id == action.id) {
                            // The first element of onlineAuthEvent must be the raw ByteArray that
                            // the offline receipt is parsed from. An empty list throws
                            // IndexOutOfBoundsException and any other element type throws
                            // ClassCastException, so no state is returned in either case. The
                            // whole list is still kept on the new state next to the parsed
                            // receipt.
                            val receiptData = (action.onlineAuthEvent[0] as ByteArray).toOfflineReceiptData()

                            State.TransactionAuthParseOnlineAuthEventDone(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                action.onlineAuthEvent,
                                receiptData,
                            )
                        } else {
                            current
                        }
                    }
                    else -> current
                }
            }

            is Action.TransactionAuthorizerFcCompletedDetachedFromReader -> {
                when (current) {
                    is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed -> {
                        // The approved payload comes from the action, not from the failed state,
                        // when a fast contactless payment whose approved message could not be
                        // displayed is completed.
                        if (current.transaction.id == action.id) {
                            State.TransactionCompletedDetachedFromReader(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                action.approvedPayload,
                            )
                        } else {
                            current
                        }
                    }

                    else ->
                        current
                }
            }

            else -> current
        }

    /**
     * Approval is accepted only from these four states, and only for the same transaction id. A
     * different id leaves the state unchanged, and any other state goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionApproved): ReaderState {
        return when (current) {
            is DatecsReader.State.TransactionValidated -> {
                if (current.transaction.id == action.id) {
                    DatecsReader.State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.payload,
                        current.isDetachedFromReader
                    )
                } else {
                    current
                }
            }
            is DatecsReader.State.SignatureCollected -> {
                if (current.transaction.id == action.id) {
                    DatecsReader.State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.payload,
                        current.isDetachedFromReader
                    )
                } else {
                    current
                }
            }
            is DatecsReader.State.TransactionAuthFastContactlessApproved -> {
                // This is the only path that sets authFastApproved to true.
                if (current.transaction.id == action.id) {
                    DatecsReader.State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.payload,
                        current.isDetachedFromReader,
                        isFastContactlessTx = true
                    )
                } else {
                    current
                }
            }
            is DatecsReader.State.TransactionAuthParseOnlineAuthEventDone -> {
                // This path passes false for isDetachedFromReader instead of carrying the current
                // flag.
                if (current.transaction.id == action.id) {
                    DatecsReader.State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.payload,
                        false
                    )
                } else {
                    current
                }
            }
            else -> throwIfConnected(current, action)
        }
    }

    /**
     * Only TransactionReaderStates whose transaction id matches can be canceled. Each state maps
     * to its own cancel path, and transaction states not listed keep the current state.
     */
    private inline fun reduce(current: ReaderState, action: Action.CancelTransaction) =
        when (current) {
            is TransactionReaderStates -> {
                if (current.transaction.id == action.transactionId) {
                    when (current) {
                        is DatecsReader.State.TransactionStarted -> {
                            // Only this branch passes showFailureMessage from the action.
                            // WaitingForInstallment leaves it at the constructor default, while
                            // HasDescriptors, GratuityErrorMessageShown and
                            // GratuityTypeNotSupported always pass true.
                            DatecsReader.State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                action.reason,
                                action.showFailureMessage
                            )
                        }
                        is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                            // Stays in the same state with the message and prompt kept; only the
                            // cancel reason from the action is added.
                            // TransactionFetchingCardState, TransactionInitializing and
                            // ShowingGratuityErrorMessage follow the same pattern.
                            DatecsReader.State.ShowingWaitingForInstallmentMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.options,
                                current.message,
                                action.reason,
                                current.readerPrompt

                            )
                        }
                        is DatecsReader.State.WaitingForInstallment -> {
                            DatecsReader.State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                action.reason
                            )
                        }
                        is DatecsReader.State.FetchDescriptorsBatch -> DatecsReader.State.FetchDescriptorsCanceled(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            action.reason
                        )
                        is DatecsReader.State.HasDescriptors -> DatecsReader.State.TransactionDeclined(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            null,
                            action.reason,
                            true
                        )
                        is DatecsReader.State.WaitingForGratuity -> {
                            // Keeps requestType, maxPercentage and allowCents so the gratuity
                            // request being canceled is still described. ShowingTippingAmountError
                            // takes the same route.
                            DatecsReader.State.CancelGratuityRequested(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.requestType,
                                current.maxPercentage,
                                current.allowCents,
                                action.reason
                            )
                        }
                        is DatecsReader.State.ShowingGratuityErrorMessage -> {
                            DatecsReader.State.ShowingGratuityErrorMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.requestType,
                                current.maxPercentage,
                                current.allowCents,
                                current.error,
                                current.message,
                                action.reason,
                                current.readerPrompt
                            )
                        }
                        is DatecsReader.State.ShowingTippingAmountError -> {
                            DatecsReader.State.CancelGratuityRequested(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.requestType,
                                current.maxPercentage,
                                current.allowCents,
                                action.reason
                            )
                        }
                        is DatecsReader.State.GratuityErrorMessageShown -> {
                            DatecsReader.State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                action.reason,
                                true
                            )
                        }
                        is DatecsReader.State.TransactionFetchingCardState -> DatecsReader.State.TransactionFetchingCardState(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.descriptors,
                            current.context,
                            current.command,
                            action.reason
                        )
                        is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.descriptors,
                            current.context,
                            current.command,
                            action.reason
                        )
                        is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionCanceling(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            action.reason,
                            showFailureMessage = false
                        )
                        is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionCanceling(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            action.reason,
                            showFailureMessage = false
                        )
                        is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntranceCanceledByApp(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.digits,
                            current.descriptors,
                            current.context
                        )
                        is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.OnlinePinEntranceCanceledByApp(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.digits,
                            current.transactionConfig
                        )
                        is DatecsReader.State.SignatureCollecting -> DatecsReader.State.SignatureCanceled(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            current.merchantInfo,
                            current.payload
                        )
                        is DatecsReader.State.GratuityTypeNotSupported -> {
                            DatecsReader.State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                action.reason,
                                true
                            )
                        }
                        else -> current
                    }
                } else {
                    // not a current transaction, drops effect
                    current
                }
            }
            else -> {
                // cannot be canceled, drops effect
                current
            }
        }

    /**
     * Accepted only from Configured or WaitingForAmount. A repeat SetReady while SwitchingToReady
     * or SwitchingToWaitingForAmount is in progress keeps the current state, and any other state
     * goes to throwIfConnected.
     */
    private inline fun reduce(current: ReaderState, action: Action.SetReady) =
        when (current) {
            is DatecsReader.State.Configured -> {
                // showIdle picks between SwitchingToReady, which carries the banner message and
                // prompt, and going straight to Ready.
                val state = if (action.showIdle) {
                    DatecsReader.State.SwitchingToReady(
                        current.info,
                        current.stats,
                        current.configuration,
                        action.message,
                        action.readerPrompt
                    )
                } else {
                    DatecsReader.State.Ready(current.info, current.stats, current.configuration)
                }
                // The chosen state is not returned directly but passed on together with the
                // brightness level stored in stats.
                createSwitchingBrightnessOrNext(
                    brightnessLevel = current.stats.getBrightnessLevel(),
                    nextState = state,
                )
            }
            is DatecsReader.State.WaitingForAmount -> {
                val state = if (action.showIdle) {
                    DatecsReader.State.SwitchingToReady(
                        current.info,
                        current.stats,
                        current.configuration,
                        action.message,
                        action.readerPrompt
                    )
                } else {
                    DatecsReader.State.Ready(current.info, current.stats, current.configuration)
                }
                createSwitchingBrightnessOrNext(
                    brightnessLevel = current.stats.getBrightnessLevel(),
                    nextState = state,
                )
            }
            is DatecsReader.State.SwitchingToReady,
            is DatecsReader.State.SwitchingToWaitingForAmount -> current
            else -> throwIfConnected(current, action)
        }

    /**
     * Accepted only from Configured or Ready, and it always goes through
     * SwitchingToWaitingForAmount. Unlike SetReady, this path has no brightness step and no
     * showIdle choice.
     */
    private inline fun reduce(current: ReaderState, action: Action.SetWaitingForAmount) =
        when (current) {
            is DatecsReader.State.Configured ->  DatecsReader.State.SwitchingToWaitingForAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                message = action.message,
                readerPrompt = action.readerPrompt,
            )
            is DatecsReader.State.Ready ->  DatecsReader.State.SwitchingToWaitingForAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                message = action.message,
                readerPrompt = action.readerPrompt,
            )
            is DatecsReader.State.SwitchingToReady,
            is DatecsReader.State.SwitchingToWaitingForAmount -> current
            else -> throwIfConnected(current, action)
        }

    /**
     * Only a completed transaction can be stopped. The next step then fetches battery stats.
     */
    private inline fun reduce(current: ReaderState, action: Action.StopTransaction) =
        when (current) {
            is DatecsReader.State.TransactionCompleted -> {
                DatecsReader.State.FetchingBatteryStats(
                    current.info,
                    current.configuration,
                    current.stats
                )
            }
            else -> throwIfConnected(current, action)
        }

    /**
     * Unlike the other reducers, an unlisted state keeps the current state instead of going to
     * throwIfConnected. A transaction id that doesn't match also leaves the state unchanged.
     */
    private inline fun reduce(current: ReaderState, action: Action.CompleteTransaction) =
        when (current) {
            is DatecsReader.State.CardIsRemoved -> {
                if (current.transaction.id == action.transactionId) {
                    DatecsReader.State.TransactionCompleted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction
                    )
                } else {
                    current
                }
            }
            is DatecsReader.State.ThankYouMessageShown -> {
                if (current.transaction.id == action.transactionId) {
                    DatecsReader.State.TransactionCompleted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction
                    )
                } else {
                    current
                }
            }
            is DatecsReader.State.PaymentCanceledMessageShown -> {
                if (current.transaction.id == action.transactionId) {
                    DatecsReader.State.TransactionCompleted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction
                    )
                } else {
                    current
                }
            }
            is DatecsReader.State.TransactionApproved -> {
                if (current.transaction.id == action.transactionId) {
                    // Only a transaction detached from the reader completes straight from
                    // TransactionApproved, keeping its config and payload.
                    if (current.isDetachedFromReader) {
                        DatecsReader.State.TransactionCompletedDetachedFromReader(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            current.payload
                        )
                    } else {
                        // A matching approved transaction that is still attached to the reader
                        // cannot be completed here, and this throws whether or not the reader is
                        // connected.
                        throw UnexpectedActionForState(current, action)
                    }
                } else {
                    // not a current transaction, drops effect
                    current
                }
            }
            else -> current
        }

    /**
     * An update can start only from Configured.
     */
    private fun reduce(current: ReaderState, updating: Action.SetUpdating): ReaderState {
        return when (current) {
            is DatecsReader.State.Configured -> {
                val switchingToUpdating = DatecsReader.State.SwitchingToUpdating(
                    current.info,
                    current.stats,
                    current.configuration,
                    updating.message,
                    updating.readerPrompt
                )
                createSwitchingBrightnessOrNext(switchingToUpdating.stats.getBrightnessLevel(), switchingToUpdating)
            }
            else -> throwIfConnected(current, updating)
        }
    }

    /**
     * Only an UpdateStarted whose status is still Preparing moves to InProgress, so a repeated
     * progress action is ignored. A non-updating state is ignored too.
     */
    private fun reduce(current: ReaderState, progress: Action.UpdateSetInProgress): ReaderState {
        return when (current) {
            is ReaderState.Updating -> {
                if (current is DatecsReader.State.UpdateStarted) {
                    when (current.stats.updateStatus) {
                        is DatecsSoftwareUpdater.Status.Preparing -> {
                            // InProgress starts with an empty first list, and the commands and
                            // context come from the action.
                            val updateStatus = DatecsSoftwareUpdater.Status.InProgress(
                                emptyList(),
                                progress.commands,
                                progress.context
                            )

                            DatecsReader.State.UpdateStarted(
                                current.info,
                                current.stats.copy(updateStatus = updateStatus),
                                current.configuration
                            )
                        }
                        else -> current
                    }
                } else {
                    // An Updating state other than UpdateStarted cannot take progress.
                    throwIfConnected(current, progress)
                }
            }
            else -> current
        }

    }

    /**
     * Only UpdateStarted becomes UpdateFailed with the action's error. Other UpdateReaderStates
     * and non-updating states are left unchanged.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateSetFailed): ReaderState {
        return when (current) {
            is ReaderState.Updating -> {
                when (current) {
                    is DatecsReader.State.UpdateStarted -> {
                        DatecsReader.State.UpdateFailed(
                            current.info,
                            current.stats,
                            current.configuration,
                            failed.error
                        )
                    }
                    is UpdateReaderStates -> {
                        current
                    }
                    else -> throwIfConnected(current, failed)
                }
            }
            else -> current
        }
    }


    /**
     * A restart is acted on only while the updater is still preparing or after a failure. In later
     * update phases the state stays as it is.
     */
    private fun reduce(current: ReaderState, restart: Action.UpdateRestart): ReaderState = when (current) {
        is DatecsReader.State.UpdateStarted ->
            if (current.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing)
                DatecsReader.State.UpdateStarted(current.info, current.stats, current.configuration)
            else
                current
        is DatecsReader.State.UpdateFailed ->
            DatecsReader.State.UpdateStarted(current.info, current.stats, current.configuration)
        else -> current
    }

    private fun reduce(current: ReaderState, batch: Action.UpdateSetBatch): ReaderState {
        // Outside an update the action is ignored. From any Updating state other than
        // UpdateStarted, throwIfConnected decides the result.
        if (current !is ReaderState.Updating) {
            return current
        }
        if (current is DatecsReader.State.UpdateStarted) {
            return DatecsReader.State.UpdateBatch(current.info, current.stats, current.configuration)
        }
        return throwIfConnected(current, batch)
    }

    private fun reduce(current: ReaderState, command: Action.UpdateRunCommand): ReaderState {
        if (current !is ReaderState.Updating) {
            return current
        }
        // Running a command and rebooting are both reachable only from UpdateBatch.
        if (current is DatecsReader.State.UpdateBatch) {
            return DatecsReader.State.UpdateBatching(
                current.info,
                current.stats,
                current.configuration,
                command.command
            )
        }
        return throwIfConnected(current, command)
    }

    private fun reduce(current: ReaderState, rebooting: Action.UpdateSetRebooting): ReaderState {
        if (current !is ReaderState.Updating) {
            return current
        }
        if (current is DatecsReader.State.UpdateBatch) {
            return DatecsReader.State.UpdateRebooting(
                current.info,
                current.stats,
                current.configuration,
                rebooting.command
            )
        }
        return throwIfConnected(current, rebooting)
    }

    private fun reduce(current: ReaderState, reconnect: Action.UpdateReconnect): ReaderState {
        if (current !is ReaderState.Updating) {
            return current
        }
        // Reconnecting is reachable only from UpdateApplying.
        if (current is DatecsReader.State.UpdateApplying) {
            return DatecsReader.State.UpdateReconnecting(current.info, current.stats, current.configuration)
        }
        return throwIfConnected(current, reconnect)
    }

    /**
     * A reboot timeout from any Rebooting state moves to Disconnecting, whatever update step came
     * before.
     */
    private fun reduce(current: ReaderState, timeout: Action.UpdateRebootTimeout): ReaderState =
        if (current is UpdateReaderStates.Rebooting) DatecsReader.State.Disconnecting else current

    private fun reduce(current: ReaderState, transaction: Action.UpdateTransaction): ReaderState =
        if (current is DatecsReader.State.TransactionMessageFromReader)
            /**
             * Keeps the descriptors and context of the message state and adds the transaction from
             * the action.
             */
            DatecsReader.State.TransactionInitialized(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction,
                current.descriptors,
                current.context
            )
        else
            current

    private fun action(action: Action): Boolean =
        _state.update { current ->
            reduce(current, action).also {
                logger.d("State: $current -> $it Action: $action")
            }
        }

    private fun addTransportObserver() {
        post(Action.DisconnectTransport)
    }

    private fun connectToTransport(isUpdatingReader: Boolean) {
        logger.d("Connecting to transport")

        updateTransportState()

        scope.launch {
            // Suspends until the reader is reachable. The serial number must be stored before the
            // listeners start, because each of them looks up its stream by serialNumber.
            val info = readerTransportRepository.waitUntilConnection(bluetoothAddress, name, ReaderModel.DatecsV3)
            serialNumber = info.serialNumber
            logger.d("Serial number is fetched from reader: $serialNumber")
            listenPower()
            listenEvents()
            listenDisconnection()
        }
    }

    private fun createSwitchingBrightnessOrNext(brightnessLevel: Byte, nextState: ReaderState): ReaderState =
        if (isSetBrightnessFeatureEnabled())
            DatecsReader.State.SwitchingBrightness(brightnessLevel, nextState)
        else
            nextState

    // Stops all running work, disconnects the transport and starts over with a fresh scope
    private fun disconnectFromTransport() = runBlocking {
        // Waits until every listener launched in the scope has finished before the transport is
        // disconnected, so none of them can post an action after DisconnectTransport.
        scope.coroutineContext.job.cancelAndJoin()
        readerTransportRepository.disconnect(serialNumber, bluetoothAddress)
        activeTransportType.value = null
        post(Action.DisconnectTransport)
        // A cancelled Job cannot launch new coroutines, so a later connect needs this new scope.
        scope = CoroutineScope(ioDispatcher + Job())
    }

    private fun doSend(command: ReaderCommand) {
        // Every sent command takes a fresh sequence number, including commands that fail to send.
        sendCommandToTransport(command.toCroneCommand(sequence.nextValue(), true))
    }

    @Throws(IOException::class)
    private inline fun <reified T : ReaderState> doSendIfInState(current: ReaderState, command: ReaderCommand) {
        // A command that does not match the current state is logged and dropped, without throwing.
        if (current !is T) {
            logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            return
        }

        doSend(command)
    }

    /**
     * Full brightness (100) while charging, otherwise 10.
     */
    private fun CardReaderStats.getBrightnessLevel(): Byte =
        if (batteryState is ReaderBatteryState.Charging) 100 else 10

    /**
     * Only the states listed here count as disconnected. Any other state, including update and
     * transaction states, counts as connected.
     */
    private fun ReaderState.isConnected() = when (this) {
        is DatecsReader.State.Disconnecting,
        is DatecsReader.State.Disconnected,
        is DatecsReader.State.AttachedToTransport,
        is DatecsReader.State.FallingInSleep,
        is DatecsReader.State.Connecting,
        is DatecsReader.State.Sleeping,
        is DatecsReader.State.DeepSleep,
        is DatecsReader.State.AwaitingAwake -> false
        else -> true
    }

    /**
     * Returns false when userConfig, userInfo or betaFeatures is null.
     */
    private fun isResettingAfterDisplayTextFailureEnabled() = userConfig?.userInfo?.betaFeatures?.contains(
        FEATURE_RESET) ?: false

    private fun isSetBrightnessFeatureEnabled(): Boolean =
        userConfig?.userInfo?.betaFeatures?.contains(FEATURE_SET_BRIGHTNESS) ?: false

    private fun listenDisconnection() = scope.launch {
        readerTransportRepository.waitUntilDisconnection(serialNumber)
        logger.d("Reader is disconnected")
        post(Action.Disconnect)
    }

    private fun listenEvents() {
        readerTransportRepository.events(serialNumber)?.receiveAsFlow()
            ?.onEach { command ->
                readerCommandsMutex.withLock {
                    post(Action.Response(null, command))
                }
            }
            ?.launchIn(scope)
    }

    private fun listenPower() {
        // Repeated identical power readings post only once. Power-off posts AwaitingRx with an
        // empty buffer.
        readerTransportRepository.readerPowerOnState(serialNumber)
            .filterNotNull()
            .distinctUntilChanged()
            .onEach { if (it) post(Action.Connected) else post(Action.AwaitingRx(ByteArray(0))) }
            .launchIn(scope)
    }

    /**
     * Only these states carry presence in their stats. Every other state is returned as is, so the
     * event is lost there.
     */
    private fun onCardPresented(
        current: ReaderState,
        cardPresenceState: CardPresenceState,
    ): ReaderState = when (current) {
        is DatecsReader.State.Ready -> DatecsReader.State.Ready(
            current.info,
            current.stats.copy(cardPresenceState),
            current.configuration,
        )
        is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
            current.info,
            current.stats.copy(cardPresenceState),
            current.configuration,
        )
        is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
            current.info,
            current.stats.copy(cardPresenceState),
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context,
            current.command,
            current.scheduledFailure,
        )
        is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionInitialized(
            current.info,
            current.stats.copy(cardPresenceState),
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context,
        )
        is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
            current.info,
            current.stats.copy(cardPresenceState),
            current.configuration,
            current.transaction,
            current.message,
            current.descriptors,
            current.context,
        )
        else -> current
    }

    /**
     * Each listed state is rebuilt with all of its fields carried over and only the presence in
     * stats changed. This covers more states than onCardPresented, for example PinEntrance and the
     * remove-card screens.
     */
    private fun onCardRemoved(current: ReaderState, response: CroneCommand): ReaderState {
        return when (current) {
            is DatecsReader.State.CardPresentStatus -> DatecsReader.State.CardPresentStatus(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
            is DatecsReader.State.Ready -> DatecsReader.State.Ready(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
            )
            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
            )
            is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.descriptors,
                current.context,
                current.command,
                current.scheduledFailure,
            )
            is DatecsReader.State.ShowingRemoveCardMessage -> DatecsReader.State.ShowingRemoveCardMessage(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                current.command,
            )
            is DatecsReader.State.RemoveCardMessageShown -> DatecsReader.State.RemoveCardMessageShown(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
            is DatecsReader.State.ShowingRemoveCardApprovedWithTip -> DatecsReader.State.ShowingRemoveCardApprovedWithTip(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                current.command,
            )
            is DatecsReader.State.ShownRemoveCardApprovedWithTip -> DatecsReader.State.ShownRemoveCardApprovedWithTip(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                current.command,
            )
            is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.message,
                current.descriptors,
                current.context,
            )
            is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntrance(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.digits,
                current.descriptors,
                current.context,
            )
            else -> current
        }
    }

    private fun onCardStatus(current: ReaderState, response: CroneCommand): ReaderState {
        // A malformed card-status reply, meaning a non-zero status or a payload other than exactly
        // one byte, ends the connection whatever the current state is.
        if (response.status != 0 || response.size != 1) return DatecsReader.State.Disconnecting
        // Only a byte value of 1 counts as an inserted card. Any other value, including 0 or 2, is
        // recorded as NotPresented.
        val cardPresenceState = if (response[0].toInt() == 1) CardPresenceState.CardInserted
        else CardPresenceState.NotPresented
        return when (current) {
            is DatecsReader.State.WaitingCardStatus -> DatecsReader.State.CardPresentStatus(
                current.info,
                current.stats.copy(cardPresenceState),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
            is DatecsReader.State.FetchingCardPresenceStats -> DatecsReader.State.Configured(
                current.info,
                current.stats.copy(cardPresenceState),
                current.configuration,
            )
            is DatecsReader.State.TransactionFetchingCardState -> DatecsReader.State.TransactionInitializing(
                current.info,
                current.stats.copy(cardPresenceState),
                current.configuration,
                current.transaction,
                current.descriptors,
                current.context,
                current.command,
                current.scheduledFailure,
            )
            is DatecsReader.State.Disconnecting -> current
            is DatecsReader.State.TransactionAuthOfflineAuthFinished -> current
            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * Charging is recorded only while idle in Ready or WaitingForAmount. During a transaction the
     * change is not kept.
     */
    private fun onChargeStateChanged(current: ReaderState, isCharging: Boolean): ReaderState =
        when (current) {
            is DatecsReader.State.Ready -> DatecsReader.State.Ready(
                current.info,
                current.stats.copy(isCharging),
                current.configuration,
            )
            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
                current.info,
                current.stats.copy(isCharging),
                current.configuration,
            )
            else -> current
        }

    private fun onCompletePairing(current: ReaderState, command: CroneCommand): ReaderState {
        // Completion is honoured only while the check value is displayed. A reply arriving in any
        // other state leaves that state untouched.
        if (current !is DatecsReader.State.DisplayingCheckValue) return current
        // Status 0, 9 and 18 each lead to their own check-value outcome. Any other status fails
        // the pairing.
        return when (command.status) {
            0 -> DatecsReader.State.CheckValueConfirmed
            9 -> DatecsReader.State.CheckValueTimeout
            18 -> DatecsReader.State.CheckValueRejected
            else -> DatecsReader.State.PairingFailed
        }
    }

    private fun onConfigurationResponse(
        current: DatecsReader.State.ConfigurationBatch,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState =
        if (command != null && command.sequence == response.sequence) with(current) {
            DatecsReader.State.ConfigurationBatch(
                info,
                configurationContext,
                commands,
                results + response.rawData(),
                context,
            )
        } else current

    private fun onConfirmShared(
        current: ReaderState,
        command: CroneCommand,
    ): ReaderState {
        // Out-of-order replies are ignored. A non-zero status fails the pairing only when the
        // reader is at this step.
        if (current !is DatecsReader.State.PairingStarted) return current
        if (command.status != 0) return DatecsReader.State.PairingFailed
        // This copies the payload into a fresh array of command.size bytes, in index order, so the
        // pairing state holds its own bytes.
        val bytes = ByteArray(command.size)
        command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte }
        return DatecsReader.State.ConfirmShared(bytes)
    }

    private fun onDeviceCvmRequired(
        current: ReaderState,
        command: CroneCommand,
    ): ReaderState {
        // A failed status is ignored here rather than treated as an error, so the transaction
        // keeps its current state.
        if (command.status != 0) {
            return current
        }
        return when (current) {
            is DatecsReader.State.TransactionInitialized ->
                with(current) {
                    // An on-device CVM request during an initialized transaction becomes a reader
                    // message, and the remaining transaction fields are carried over.
                    DatecsReader.State.TransactionMessageFromReader(
                        info,
                        stats,
                        configuration,
                        transaction,
                        TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                        descriptors,
                        context,
                    )
                }
            is DatecsReader.State.TransactionMessageFromReader -> {
                // When this message is already shown, the same object is returned instead of an
                // equal copy.
                if (current.message == TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired) current
                else with(current) {
                    DatecsReader.State.TransactionMessageFromReader(
                        info,
                        stats,
                        configuration,
                        transaction,
                        TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                        descriptors,
                        context,
                    )
                }
            }
            else -> current
        }
    }

    private fun onDeviceInfo(
        current: ReaderState,
        command: CroneCommand,
    ): ReaderState {
        // A non-zero status, or a missing serial, capabilities or software, marks the reader
        // Invalid from any state.
        if (command.status != 0) return DatecsReader.State.Invalid
        val info: DatecsDeviceInfo = command.toDeviceInfo()
        val serial = info.serial
        val capabilities = info.capabilities
        val software = info.software
        if (serial == null || capabilities == null || software == null) return DatecsReader.State.Invalid
        return when (current) {
            is DatecsReader.State.Unknown -> {
                // The third and fifth flags are fixed here rather than taken from the device info.
                val readerCapabilities = ReaderCapabilities(
                    capabilities.hasMagstripe,
                    capabilities.hasContactless,
                    true,
                    capabilities.isIntegratedReader,
                    false,
                )
                // A first successful device-info reply builds the reader info from this instance's
                // name and color plus the reported serial, software, KSN size and SAF tag.
                DatecsReader.State.NotConfigured(
                    CardReaderInfo(
                        ReaderModel.DatecsV3,
                        name,
                        color,
                        serial,
                        readerCapabilities,
                        software,
                        info.dukptKsnSize,
                        info.safTag,
                    )
                )
            }
            is DatecsReader.State.FetchingBatteryStats -> DatecsReader.State.FetchingCardPresenceStats(
                current.info,
                current.configuration,
                current.stats.copy(batteryState = info.batteryState ?: current.stats.batteryState),
            )
            else -> current
        }
    }

    private fun onDisplayCheckValue(
        current: ReaderState,
        command: CroneCommand,
    ): ReaderState {
        // As with the other pairing steps, this acts only from NonceShared and fails the pairing
        // on a non-zero status.
        if (current !is DatecsReader.State.NonceShared) return current
        if (command.status != 0) return DatecsReader.State.PairingFailed
        return DatecsReader.State.DisplayingCheckValue
    }

    /**
     * A display acknowledgement moves each Showing or Switching state to its settled counterpart.
     * The result depends only on the current state, never on the command contents.
     */
    private fun onDisplayScreen(
        current: ReaderState,
        command: CroneCommand,
    ): ReaderState = when (current) {
        is DatecsReader.State.ConfigurationFailing -> DatecsReader.State.ConfigurationFailed(
            current.info,
            current.error,
        )
        is DatecsReader.State.SwitchingToReady -> DatecsReader.State.Ready(
            current.info,
            current.stats,
            current.configuration,
        )
        is DatecsReader.State.ConfigurationStarting -> DatecsReader.State.ConfigurationStarted(
            current.info,
            current.configurationContext,
        )
        is DatecsReader.State.SwitchingToUpdating -> DatecsReader.State.UpdateStarted(
            current.info,
            current.stats,
            current.configuration,
        )
        is DatecsReader.State.ShowingRemoveCardApprovedWithTip -> DatecsReader.State.ShownRemoveCardApprovedWithTip(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
            current.command,
        )
        is DatecsReader.State.ShowingRemoveCardMessage -> DatecsReader.State.RemoveCardMessageShown(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
        )
        is DatecsReader.State.ShowingPaymentCanceledMessage -> DatecsReader.State.PaymentCanceledMessageShown(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
        )
        is DatecsReader.State.SwitchingToWaitingForAmount -> DatecsReader.State.WaitingForAmount(
            current.info,
            current.stats,
            current.configuration,
        )
        is DatecsReader.State.ShowingThankYouMessage -> DatecsReader.State.ThankYouMessageShown(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
        )
        is DatecsReader.State.DisplayApprovedMessage -> DatecsReader.State.ShowingApprovedMessage(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
        )
        is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
            // The pending failure decides the outcome after the message is acknowledged. If it is
            // null the reader waits for an installment choice; otherwise the transaction is
            // declined with the second-to-last argument null.
            val failure = current.failure
            if (failure == null) DatecsReader.State.WaitingForInstallment(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.options,
            )
            else DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                failure,
            )
        }
        else -> current
    }

    private fun onDisplayText(current: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 -> when {
            // A display text failure leads to Resetting only while configuration is starting and
            // the flag is enabled. Every other failure disconnects.
            current is DatecsReader.State.ConfigurationStarting && isResettingAfterDisplayTextFailureEnabled() ->
                DatecsReader.State.Resetting(command.status)
            else -> DatecsReader.State.Disconnecting
        }
        else -> when (current) {
            is DatecsReader.State.ShowingGratuityErrorMessage -> when (val failure = current.failure) {
                // If no failure is recorded, the error message counts as shown. If one is
                // recorded, the transaction is declined with that failure.
                null -> with(current) {
                    DatecsReader.State.GratuityErrorMessageShown(info, stats, configuration, transaction, requestType, error)
                }
                else -> with(current) {
                    DatecsReader.State.TransactionDeclined(info, stats, configuration, transaction, null, failure)
                }
            }
            else -> current
        }
    }

    private fun onFetchDescriptorsResponse(
        current: DatecsDescriptorsFetcherStates,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = when {
        // A response is applied only if its sequence matches the pending command. If there is no
        // pending command, null never equals the sequence, so the state stays unchanged.
        command?.sequence != response.sequence -> current
        else -> when (current) {
            is DatecsReader.State.FetchDescriptorsBatch -> with(current) {
                // Raw responses are appended in arrival order, and the command list is carried
                // over unchanged.
                DatecsReader.State.FetchDescriptorsBatch(info, stats, configuration, transaction,
                    current.commands, current.results + response.rawData())
            }
            is DatecsReader.State.FetchDescriptorsCanceled -> with(current) {
                // A canceled fetch only becomes a decline once a matching response arrives.
                DatecsReader.State.TransactionDeclined(info, stats, configuration, transaction, null, current.reason)
            }
            else -> current
        }
    }

    private fun onFetchUpdateDescriptorsResponse(
        current: DatecsReader.State.FetchUpdateDescriptorsBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = when {
        // Without a pending command there is nothing to match, so the response is ignored.
        command == null -> current
        command.sequence != response.sequence -> current
        else -> current.run { DatecsReader.State.FetchUpdateDescriptorsBatch(info, configuration, commands, results + response.rawData(), context) }
    }

    private fun onFinalizeBonding(current: ReaderState, command: CroneCommand): ReaderState = when (current) {
        // A finalize response is ignored unless the check value has been confirmed.
        !is DatecsReader.State.CheckValueConfirmed -> current
        else -> when {
            command.status != 0 -> DatecsReader.State.PairingFailed
            else -> DatecsReader.State.PairingFinished
        }
    }

    private fun onInitGratuity(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.WaitingForGratuity -> when {
                // A failed gratuity init still yields GratuityProvided, with amount 0 and
                // GeneralError, so the flow can move on. On success the state stays waiting.
                response.status != 0 -> with(current) {
                    DatecsReader.State.GratuityProvided(info, stats, configuration, transaction, requestType,
                    maxPercentage, allowCents, 0L, GratuityManager.GratuityStatus.GeneralError)
                }
                else -> current
            }
            else -> current
        }

    private fun onInitTransaction(current: ReaderState, command: CroneCommand): ReaderState {
        return when (current) {
            // This response is valid only while initializing, and any other state throws.
            !is DatecsReader.State.TransactionInitializing -> throw UnexpectedResponseForState(current, command)
            else -> when {
                command.status != 0 -> {
                    current.run { DatecsReader.State.TransactionInitializationFailed(info, stats, configuration, transaction, context) }
                }
                else -> current.run {
                    when {
                        // A failure scheduled during initialization wins over a successful reply,
                        // so the transaction is canceled instead of marked initialized.
                        scheduledFailure != null -> {
                            DatecsReader.State.TransactionCanceling(info, stats, configuration, transaction, scheduledFailure, false, null)
                        }
                        else -> {
                            DatecsReader.State.TransactionInitialized(info, stats, configuration, transaction, descriptors, context)
                        }
                    }
                }
            }
        }
    }

    private fun onNonceShared(current: ReaderState, command: CroneCommand): ReaderState = when (current) {
        !is DatecsReader.State.ConfirmShared -> current
        else -> when {
            command.status != 0 -> DatecsReader.State.PairingFailed
            else -> {
                // The nonce is the whole payload, copied byte for byte.
                val nonce = ByteArray(command.size)
                command.asSequence().forEachIndexed { index, byte -> nonce[index] = byte }
                DatecsReader.State.NonceShared(nonce).let {
                    // Brightness is switched to 100 before NonceShared is reached.
                    createSwitchingBrightnessOrNext(100, it)
                }
            }
        }
    }

    private fun onOfflineAuthFinished(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.TransactionAuthOfflineAuthFinishing -> with(current) {
            DatecsReader.State.TransactionAuthOfflineAuthFinished(info, stats, configuration, transaction, transactionConfig, onlineAuthEvent)
        }
        else -> current
    }

    private fun onOnlineAuthRequired(current: ReaderState, response: CroneCommand): ReaderState = when {
        // A non-zero status disconnects whatever the current state is.
        response.status != 0 -> DatecsReader.State.Disconnecting
        else -> when (current) {
            is DatecsReader.State.TransactionInitialized -> with(current) {
                // All four pre-confirmation states map the same way. CVM and payment method both
                // come from this response, and its raw data becomes a one-element list.
                DatecsReader.State.TransactionConfirmedByReader(info, stats, configuration,
                    transaction.mutate(response.toCvm()), descriptors, response.toPaymentMethod(),
                    listOf(response.rawData()), context)
            }
            is DatecsReader.State.TransactionMessageFromReader -> with(current) {
                DatecsReader.State.TransactionConfirmedByReader(info, stats, configuration,
                    transaction.mutate(response.toCvm()), descriptors, response.toPaymentMethod(),
                    listOf(response.rawData()), context)
            }
            is DatecsReader.State.PinEntrance -> with(current) {
                DatecsReader.State.TransactionConfirmedByReader(info, stats, configuration,
                    transaction.mutate(response.toCvm()), descriptors, response.toPaymentMethod(),
                    listOf(response.rawData()), context)
            }
            is DatecsReader.State.PinEntranceCanceledByReader -> with(current) {
                DatecsReader.State.TransactionConfirmedByReader(info, stats, configuration,
                    transaction.mutate(response.toCvm()), descriptors, response.toPaymentMethod(),
                    listOf(response.rawData()), context)
            }
            is DatecsReader.State.TransactionCanceling -> current.apply { transaction.mutate(response.toCvm()) }

            is DatecsReader.State.TransactionCanceled -> current

            is DatecsReader.State.TransactionAuthOfflineAuthFinished -> with(current) {
                // An online auth request after offline auth has finished marks the completion as
                // failed.
                DatecsReader.State.TransactionAuthOfflineTxCompleteFailed(
                    info, stats, configuration, transaction, transactionConfig, onlineAuthEvent)
            }

            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.OnlinePinEntrance -> with(current) {
            DatecsReader.State.TransactionAuthRequired(info, stats, configuration,
                transaction, transactionConfig, listOf(response.rawData()))
        }
        is DatecsReader.State.OnlinePinEntranceCanceledByReader -> with(current) {
            // This matches the branch above, except for the trailing true flag, which marks entry
            // canceled by the reader.
            DatecsReader.State.TransactionAuthRequired(info, stats, configuration, transaction, transactionConfig,
                listOf(response.rawData()), true)
        }
        is DatecsReader.State.TransactionValidating,
        is DatecsReader.State.TransactionValidated -> current

        else -> throw UnexpectedResponseForState(current, response)
    }

    private fun onPinDigitEntered(current: ReaderState, command: CroneCommand): ReaderState {
        return when {
            // A PIN digit response must be successful and exactly one byte long. Anything else
            // disconnects.
            command.status != 0 || command.size != 1 -> DatecsReader.State.Disconnecting
            else -> {
                // This single byte replaces the pin value held by the state. Every other field is
                // copied over.
                val pin = command.get(0).toInt()
                when (current) {
                    is DatecsReader.State.PinEntrance -> {
                        current.run { DatecsReader.State.PinEntrance(info, stats, configuration, transaction, pin, descriptors, context) }
                    }
                    is DatecsReader.State.PinEntranceCanceledByApp -> current.run { DatecsReader.State.PinEntranceCanceledByApp(info, stats, configuration, transaction, pin, descriptors, context) }
                    is DatecsReader.State.OnlinePinEntrance -> current.run { DatecsReader.State.OnlinePinEntrance(info, stats, configuration, transaction, pin, transactionConfig) }
                    is DatecsReader.State.OnlinePinEntranceCanceledByApp -> current.run { DatecsReader.State.OnlinePinEntranceCanceledByApp(info, stats, configuration, transaction, pin, transactionConfig) }
                    is DatecsReader.State.TransactionAuthOfflineAuthFinished -> with(current) {
                        // Once offline auth has finished, a PIN event is treated as a failed
                        // transaction completion rather than as PIN input.
                        DatecsReader.State.TransactionAuthOfflineTxCompleteFailed(
                            info, stats, configuration, transaction, transactionConfig, current.onlineAuthEvent)
                    }
                    else -> throw UnexpectedResponseForState(current, command)
                }
            }
        }
    }

    /**
     * States that are already canceled by the app stay unchanged.
     */
    private fun onPinEntranceCanceled(current: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 -> DatecsReader.State.Disconnecting
        else -> when (current) {
            is DatecsReader.State.PinEntrance -> current.run { DatecsReader.State.PinEntranceCanceledByReader(info, stats, configuration, transaction, digits, descriptors, context) }
            is DatecsReader.State.OnlinePinEntrance -> current.run { DatecsReader.State.OnlinePinEntranceCanceledByReader(info, stats, configuration, transaction, digits, transactionConfig) }
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> current
            is DatecsReader.State.PinEntranceCanceledByApp -> current
            else -> current
        }
    }

    private fun onPinEntranceStarted(current: ReaderState, command: CroneCommand): ReaderState {
        return when {
            command.status != 0 -> DatecsReader.State.Disconnecting
            else -> when (current) {
                is DatecsReader.State.TransactionInitialized -> current.run { DatecsReader.State.PinEntrance(info, stats, configuration, transaction, 0, descriptors, context) }
                is DatecsReader.State.TransactionMessageFromReader -> current.run { DatecsReader.State.PinEntrance(info, stats, configuration, transaction, 0, descriptors, context) }
                is DatecsReader.State.TransactionAuthBatchDone -> with(current) { DatecsReader.State.OnlinePinEntrance(info, stats, configuration, transaction, 0, transactionConfig) }
                is DatecsReader.State.PinEntrance -> current.run { DatecsReader.State.PinEntrance(info, stats, configuration, transaction, 0, descriptors, context) }
                is DatecsReader.State.TransactionAuthOfflineAuthFinished -> with(current) {
                    DatecsReader.State.TransactionAuthOfflineTxCompleteFailed(
                        info, stats, configuration, transaction, transactionConfig, current.onlineAuthEvent)
                }
                // PIN entry cannot start from these states, so the reader is disconnected instead
                // of throwing.
                DatecsReader.State.Unknown,
                is DatecsReader.State.TransactionCanceled,
                is DatecsReader.State.TransactionCanceling,
                is DatecsReader.State.PinEntranceCanceledByApp,
                is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Disconnecting

                else -> throw UnexpectedResponseForState(current, command)
            }
        }
    }

    /**
     * The brightness acknowledgement only advances to the state stored in SwitchingBrightness.
     */
    private fun onSetBrightness(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.SwitchingBrightness -> current.nextState
            else -> current
        }

    private fun onStartPairing(current: ReaderState, command: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.Unauthorized -> when {
                command.status != 0 -> DatecsReader.State.PairingFailed
                else -> {
                    // Byte 1 holds the length of the data that follows from byte 2
                    val length = command.get(1)
                    val bytes = command
                        .asSequence()
                        .drop(2)
                        .take(length.toInt())
                    // The array is sized from the length byte, not from the bytes actually read.
                    // If the payload is shorter than 2 + length, the remaining PIN bytes stay
                    // zero.
                    val pin = ByteArray(length.toInt())
                    bytes.forEachIndexed { index, byte -> pin[index] = byte }

                    DatecsReader.State.PairingStarted(command.get(0), pin)
                }
            }

            is DatecsReader.State.VerifyKey -> when {
                // When verifying a key, failure means InvalidKey and success returns to Unknown.
                command.status != 0 -> DatecsReader.State.InvalidKey
                else -> DatecsReader.State.Unknown
            }

            else -> current
        }

    private fun onTippingCompleted(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.WaitingForGratuity -> with(current) {
                // The tip amount is parsed from the response both on first entry and after an
                // amount error.
                response.parseToGratuityProvided(info, stats, configuration, transaction, requestType, maxPercentage, allowCents)
            }
            is DatecsReader.State.ShowingTippingAmountError -> with(current) {
                response.parseToGratuityProvided(info, stats, configuration, transaction, requestType, maxPercentage, allowCents)
            }
            is DatecsReader.State.CancelingGratuity -> with(current) {
                // A completion that arrives during gratuity cancel declines the transaction with
                // the cancel reason.
                DatecsReader.State.TransactionDeclined(info, stats, configuration, transaction, null, reason)
            }
            else -> current
        }


    /**
     * Only WaitingForGratuity and ShowingTippingAmountError react to tipping messages. A non-zero
     * status is ignored in every state.
     */
    private fun onTippingInProgress(current: ReaderState, response: CroneCommand): ReaderState = if (current is State.WaitingForGratuity) {
        if (response.status == 0x00) {
            val tippingEvent = response.toTippingEvent()
            logger.d("tippingEvent: $tippingEvent")
            when (tippingEvent) {
                is TippingEvent.AmountError -> {
                    current.run { State.TippingAmountErrorReceived(info, stats, configuration, transaction, requestType, maxPercentage, allowCents, command, tippingEvent.error, tippingEvent.style) }
                }

                is TippingEvent.PayWithError -> current.run { State.TippingAmountErrorReceived(info, stats, configuration, transaction, requestType, maxPercentage, allowCents, command, tippingEvent.error, tippingEvent.style) }
                else -> current.run { State.WaitingForGratuity(info, stats, configuration, transaction, requestType, maxPercentage, allowCents, command, tippingEvent) }
            }
        } else {
            current
        }
    } else if (current is State.ShowingTippingAmountError) {
        if (response.status == 0x00) {
            when (val event = response.toTippingEvent()) {
                is TippingEvent.AmountError -> if (event.error != current.error.v3ErrorType) current.run { State.TippingAmountErrorReceived(info, stats, configuration, transaction, requestType, maxPercentage, allowCents, command, event.error, event.style) } else current

                is TippingEvent.PayWithError -> current

                else -> current.run { State.WaitingForGratuity(info, stats, configuration, transaction, requestType, maxPercentage, allowCents, command, event) }
            }
        } else {
            current
        }
    } else {
        current
    }

    private fun onTransactionCanceled(current: ReaderState, command: CroneCommand): ReaderState = when {
        // When the app cancels PIN entry and the reader answers, the state returns to PIN entry
        // with the same digits and descriptors.
        current is State.PinEntranceCanceledByApp -> current.run { State.PinEntrance(info, stats, configuration, transaction, digits, descriptors, context) }
        current is State.OnlinePinEntranceCanceledByApp -> current.run { State.OnlinePinEntrance(info, stats, configuration, transaction, digits, transactionConfig) }
        current is State.TransactionCanceledByReader -> current
        // This branch must stay above the plain TransactionCanceling branch. A cancel answered
        // with status 0x1E becomes a decline, and any other status becomes a cancel.
        current is State.TransactionCanceling && command.status == 0x1E -> current.run { State.TransactionDeclined(info, stats, configuration, transaction, transactionConfig, reason, showFailureMessage) }
        current is State.TransactionCanceling -> current.run { State.TransactionCanceled(info, stats, configuration, transaction, reason, showFailureMessage, transactionConfig) }

        else -> throw UnexpectedResponseForState(current, command)
    }

    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand): ReaderState = when {
        current is State.TransactionInitialized -> current.run {
            // Before the card is read there may be no method in the response, so Chip is the
            // fallback. The PIN and later branches pass no default.
            val paymentMethod = response.toPaymentMethod(method = PaymentMethod.Chip)
            val raw = listOf(response.rawData())
            State.TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, paymentMethod, raw, context)
        }

        current is State.TransactionMessageFromReader -> current.run {
            val paymentMethod = response.toPaymentMethod(method = PaymentMethod.Chip)
            val raw = listOf(response.rawData())
            State.TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, paymentMethod, raw, context)
        }

        current is State.PinEntrance -> current.run {
            val paymentMethod = response.toPaymentMethod()
            val raw = listOf(response.rawData())
            State.TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, paymentMethod, raw, context)
        }

        current is State.PinEntranceCanceledByReader -> current.run {
            val paymentMethod = response.toPaymentMethod()
            val raw = listOf(response.rawData())
            State.TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, paymentMethod, raw, context)
        }

        current is State.PinEntranceCanceledByApp -> current.run {
            val paymentMethod = response.toPaymentMethod()
            val raw = listOf(response.rawData())
            State.TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, paymentMethod, raw, context)
        }

        current is State.Disconnecting -> current
        current is State.TransactionConfirmedByReader -> current.run {
            val paymentMethod = response.toPaymentMethod()
            val raw = listOf(response.rawData())
            State.TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, paymentMethod, raw, context)
        }

        // A completion during configuration or from an unknown state cannot belong to a
        // transaction, so the reader disconnects.
        current is State.ConfigurationStarting || current is State.Unknown -> State.Disconnecting
        current is State.TransactionInitializing -> current.run {
            val paymentMethod = response.toPaymentMethod()
            val raw = listOf(response.rawData())
            State.TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, paymentMethod, raw, context)
        }

        // Online PIN completion goes to validation with the raw response. The canceled-by-reader
        // variant marks the transaction canceled but still validates.
        current is State.OnlinePinEntrance -> current.run {
            val raw = listOf(response.rawData())
            State.TransactionValidating(info, stats, configuration, transaction, transactionConfig, raw, false)
        }

        current is State.OnlinePinEntranceCanceledByReader -> current.run {
            val raw = listOf(response.rawData())
            State.TransactionValidating(info, stats, configuration, transaction.markCanceled(), transactionConfig, raw, false)
        }

        current is State.TransactionAuthBatchDone -> current.run {
            val raw = listOf(response.rawData())
            State.TransactionValidating(info, stats, configuration, transaction, transactionConfig, raw, false)
        }

        // Stays in canceling but records this completion response, so the later cancel result can
        // be paired with it.
        current is State.TransactionCanceling -> State.TransactionCanceling(current.info, current.stats, current.configuration, current.transaction, current.reason, current.showFailureMessage, response, current.transactionConfig)

        // A completion that arrives after the cancel has finished is reported as a decline.
        current is State.TransactionCanceled -> current.run { State.TransactionDeclined(info, stats, configuration, transaction, transactionConfig, reason, showFailureMessage) }
        // Once validation or approval is under way, a late completion changes nothing.
        current is State.TransactionValidating ||
            current is State.TransactionValidated ||
            current is State.TransactionAuthFastContactlessRequestSent ||
            current is State.TransactionAuthFastContactlessApproved ||
            current is State.TransactionApproved ||
            current is State.DisplayApprovedMessage ||
            current is State.SignatureCollecting ||
            current is State.SignatureCollected -> current

        // Held fast-contactless and offline results are released only when the reader signals
        // completion.
        current is State.TransactionAuthFastContactlessApproveOnHold -> current.run { State.TransactionAuthFastContactlessApproved(info, stats, configuration, transaction, transactionConfig, approvedPayload, isDetachedFromReader) }
        current is State.TransactionAuthFastContactlessDeclinedOnHold -> current.run { State.TransactionAuthFastContactlessDeclined(info, stats, configuration, transaction, transactionConfig, declinedPayload, isDetachedFromReader) }
        current is State.TransactionAuthOfflineAuthFinished -> current.run { State.TransactionOfflineTxCompleted(info, stats, configuration, transaction, transactionConfig, onlineAuthEvent) }

        // A successful completion is not expected while authorisation is still required and
        // throws. A non-zero status cancels the transaction and keeps the response.
        current is State.TransactionAuthRequired -> if (response.status == 0x00) {
            throw UnexpectedResponseForState(current, response)
        } else {
            current.run { State.TransactionAuthCanceled(info, stats, configuration, transaction.markCanceled(), transactionConfig, response) }
        }

        current is State.AttachedToTransport -> current

        else -> throw UnexpectedResponseForState(current, response)
    }

    private fun onTryOtherCard(current: ReaderState, command: CroneCommand): ReaderState = when {
        // The reader's hint is acted on only with status 0x00 and before any reader message is
        // shown; otherwise it is dropped.
        command.status == 0x00 && current is State.TransactionInitialized -> current.run {
            val message = TransactionPaymentMessagesManager.MessageType.UseAnotherCard
            State.TransactionMessageFromReader(info, stats, configuration, transaction, message, descriptors, context)
        }

        else -> current
    }

    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand): ReaderState = when {
        command.status == 0x00 && current is State.TransactionInitialized -> current.run {
            val message = TransactionPaymentMessagesManager.MessageType.InsertCard
            State.TransactionMessageFromReader(info, stats, configuration, transaction, message, descriptors, context)
        }

        command.status == 0x00 && current is State.TransactionMessageFromReader -> current.run {
            val message = TransactionPaymentMessagesManager.MessageType.InsertCard
            State.TransactionMessageFromReader(info, stats, configuration, transaction, message, descriptors, context)
        }

        // A request to switch interface after offline authorisation means the offline transaction
        // failed to complete.
        command.status == 0x00 && current is State.TransactionAuthOfflineAuthFinished -> current.run {
            State.TransactionAuthOfflineTxCompleteFailed(info, stats, configuration, transaction, transactionConfig, onlineAuthEvent)
        }

        else -> current
    }

    /**
     * A response is applied only when a command is outstanding and its sequence matches; a stale
     * or unsolicited response leaves the state unchanged.
     */
    private fun onUpdateBatchResponse(current: State.UpdateBatching, command: CroneCommand?, response: CroneCommand): ReaderState {
        return if (command != null && command.sequence == response.sequence) {
            // Only an InProgress update status can take a batch response; any other status throws,
            // because there would be no result list to append to.
            when (val status = current.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.InProgress -> {
                    // Each matched response's raw data is appended, so results grow by one entry
                    // per acknowledged batch command.
                    val results = status.results + response.rawData()
                    val newStatus = DatecsSoftwareUpdater.Status.InProgress(results, status.commands, status.context)
                    val newStats = current.stats.copy(updateStatus = newStatus)
                    // With a pending transaction, the update pauses to set brightness to 100 and
                    // then starts that transaction. Without one, the next batch step runs.
                    if (current.transaction != null) {
                        createSwitchingBrightnessOrNext(100, nextState = State.TransactionStarted(current.info, newStats, current.configuration, current.transaction))
                    } else {
                        State.UpdateBatch(current.info, newStats, current.configuration)
                    }
                }

                else -> throw AssertionError("Not expected update status [$status] for current state [$current]")
            }
        } else {
            current
        }
    }

    private fun CroneCommand.parseToGratuityProvided(
        readerInfo: CardReaderInfo,
        readerStats: CardReaderStats,
        readerConfiguration: ReaderConfiguration,
        transaction: TransactionInfo,
        gratuityRequestType: GratuityRequestType,
        gratuityPercentage: Int,
        gratuityAllowCents: Boolean): State.GratuityProvided {
        val gratuityProvided = toTippingCompletedEvent()
        // Reader status codes: 0 = ok, 9 = timeout, 18 = cancelled by user
        val gratuityStatus = when (status) {
            0 -> GratuityManager.GratuityStatus.Ok
            9 -> GratuityManager.GratuityStatus.Timeout
            18 -> GratuityManager.GratuityStatus.Canceled
            else -> GratuityManager.GratuityStatus.GeneralError
        }
        return State.GratuityProvided(
            readerInfo,
            readerStats,
            readerConfiguration,
            transaction,
            gratuityRequestType,
            gratuityPercentage,
            gratuityAllowCents,
            gratuityProvided.amount,
            gratuityStatus,
            gratuityProvided
        )
    }

    private fun post(action: Action) {
        // Results from transport coroutines are handed to the events loop, so actions are always
        // handled on the loop and never on a coroutine thread.
        loop.post { action(action) }
    }

    private fun sendCommandToTransport(command: CroneCommand, hasResponse: Boolean = true) {
        scope.launch {
            // Holding the lock across send and receive keeps only one command in flight per
            // reader, so a response can't be paired with the wrong command.
            readerCommandsMutex.withLock {
                if (hasResponse) {
                    when (val response = readerTransportRepository.sendCommand(serialNumber, command)) {
                        is Send.Successful -> post(Action.Response(command, response.response))
                        // A null result is reported the same way as a send or receive failure.
                        null,
                        is Send.SendFailed,
                        is Send.ReceiveFailed -> post(Action.CommandNotSent)
                        is Send.Timeout -> post(Action.CommandTimeout)
                    }
                } else {
                    // Nothing is posted on success here; only failures produce an action, as no
                    // response is expected.
                    when (readerTransportRepository.sendCommandWithoutResponse(serialNumber, command)) {
                        is SendWithoutResponse.Successful -> Unit
                        null,
                        is SendWithoutResponse.Failed,
                        is SendWithoutResponse.Timeout -> post(Action.CommandNotSent)
                    }
                }
            }
        }
    }

    private fun setTransportEncryption(encryption: ChannelEncryption) {
        readerTransportRepository.setEncryption(serialNumber, encryption)
    }

    private fun updateTransportState() {
        // Collection runs in scope until that scope is cancelled.
        readerTransportRepository
            .readerTransportTypeState(name)
            .onEach {
                // The previous type is captured before the overwrite, so readers of both values
                // see the old and new transport together.
                previousActiveTransportType = activeTransportType.value
                activeTransportType.value = it
            }.launchIn(scope)
    }

    private fun wakeUpReader(wakeupChain: ByteArray) {
        scope.launch {
            readerTransportRepository.wakeUpReader(serialNumber)
        }
    }

    
    /**
     * Maps each incoming reader command to the matching action and hands it to the action handler.
     */
    override fun command(command: ReaderCommand): Boolean {
        // Only the command's simple class name is logged, never its fields. Encryption settings,
        // payment payloads, signatures and amounts carried by commands do not go into this log
        // line. The log runs before dispatch, so it is also written for commands that end up
        // throwing or going through the generic request path.
        logger.d("Scheduling command ${command::class.java.simpleName}")
        return when(command) {
            is DatecsReaderCommand.SendWakeupChain ->  action(SendWakeupChain(command.data))
            is DatecsReaderCommand.CheckSleep -> action(CheckSleep)
            is DatecsReaderCommand.SetupEncryption ->  action(SetEncryption(command.encryption))
            is DatecsReaderCommand.SetKeyIsNotValid -> action(SetKeyIsInvalid)
            is ReaderConfigurator.Command.Start -> action(ConfigurationStart(command.message, command.context))
            is ReaderConfigurator.Command.Batch -> action(Action.ConfigurationBatch(command.commands, command.context))
            is ReaderConfigurator.Command.BatchResult -> action(ConfigurationBatchResult(command.results, command.context))
            is ReaderConfigurator.Command.FinishCommunication -> action(FinishConfigurationCommand(command.namedCommands, command.softwareUpdate, command.pinByPassSupport, command.storeAndForwardSupport))
            is ReaderConfigurator.Command.SetDone -> action(ConfigurationDone(command.configuration))
            is ReaderConfigurator.Command.SetFailed -> action(Action.ConfigurationFailed(command.error, command.message))
            is ReaderConfigurator.Command.SetNotConfigured -> action(SetNotConfiguredState)
            is DatecsUpdateDescriptorsFetcher.Command.Batch -> action(UpdateDescriptorsBatch(command.context, command.commands))
            is DatecsUpdateDescriptorsFetcher.Command.Done -> action(UpdateDescriptorsDone(command.status))
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> action(UpdateDescriptorsFailed(command.error, command.message))
            is TransactionReaderCommands.Start -> action(StartTransaction(command.transaction))
            is TransactionReaderCommands.Approved -> action(Action.TransactionApproved(command.id, command.payload))
            is DatecsDescriptorsFetcherCommands.SetBatch -> action(DescriptorFetcherBatch(command.commands))
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> action(SetHasDescriptors(command.descriptors))
            is DatecsDescriptorsFetcherCommands.Failed -> action(DescriptorFetcherFailed(command.reason))

            is GratuityManager.Command.RequestGratuity -> action(
                RequestGratuity(
                    command.transaction,
                    command.requestType,
                    command.maxPercentage,
                    command.allowCents,
                    command.command
                )
            )

            is GratuityManager.Command.SetGratuityValue -> action(SetGratuityValue(command.transaction))
            is GratuityManager.Command.ShowErrorMessage -> action(
                ShowGratuityErrorMessage(
                    command.transactionId,
                    command.message,
                    command.error,
                    command.readerPrompt
                )
            )

            is GratuityManager.Command.ShowAmountError -> action(
                ShowTippingAmountError(
                    command.transactionId,
                    command.message,
                    command.error,
                    command.readerPrompt
                )
            )

            is GratuityManager.Command.CloseTippingAmountError -> action(CloseTippingAmountError(command.transactionId))
            is GratuityManager.Command.CancelGratuity -> action(CancelGratuity(command.transactionId, command.reason))
            is GratuityManager.Command.Failed -> action(FailGratuity(command.transactionId, command.reason))

            is InstallmentManager.Command.WaitForInstallment -> action(
                WaitForInstallment(
                    command.id,
                    command.options,
                    command.message
                )
            )

            is InstallmentManager.Command.SelectInstallment -> action(
                SelectInstallment(
                    command.id,
                    command.option
                )
            )

            is InstallmentManager.Command.SetFinalAmount -> action(SetFinalAmount(command.transaction))
            is InstallmentManager.Command.Failed -> action(FailInstallment(command.transactionId, command.reason))

            is DatecsTransactionsInitializer.Command.RunCommand -> action(InitTransaction(command.command, command.context))
            is DatecsTransactionsInitializer.Command.RequestAuth -> action(
                RequestAuth(
                    command.transactionId,
                    command.config,
                    command.response
                )
            )

            is DatecsTransactionsInitializer.Command.RequestValidation -> action(
                RequestValidation(
                    command.transactionId,
                    command.config,
                    command.response
                )
            )

            is DatecsTransactionsInitializer.Command.Failed -> action(InitTransactionFailed(command.reason))
            is TransactionAuthorizerReaderCommand.Failed -> action(
                TransactionAuthorizerFailed(
                    command.id,
                    command.reason,
                    command.sendAbort,
                )
            )

            is TransactionAuthorizerReaderCommand.Batch -> action(
                TransactionAuthorizerBatch(
                    command.id,
                    command.commands,
                    command.transactionConfig,
                    command.approvedPayload,
                    command.declinedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.RunCommand -> action(
                TransactionAuthorizerRunCommand(
                    command.id,
                    command.command
                )
            )

            is TransactionAuthorizerReaderCommand.BatchDone -> action(TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessRequest -> action(
                TransactionAuthorizerFastContactLessRequest(
                    command.id
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold -> action(
                TransactionAuthorizerFastContactlessApproveOnHold(
                    command.id,
                    command.approvedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold -> action(
                TransactionAuthorizerFastContactlessDeclinedOnHold(
                    command.transaction.id,
                    command.declinedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessAbort -> action(
                TransactionAuthorizerFastContactlessAbort(
                    command.id,
                    command.failureReason
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader -> action(
                TransactionAuthorizerFcCompletedDetachedFromReader(
                    command.id,
                    command.approvedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessRestart -> action(
                TransactionAuthorizerFastContactlessRestart(
                    command.transaction,
                    command.failureReason
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessFailed -> action(
                TransactionAuthorizerFastContactlessFailed(
                    command.id,
                    command.reason
                )
            )

            is TransactionAuthorizerReaderCommand.FinishOfflineAuth -> action(
                TransactionAuthorizerFinishOfflineAuth(
                    command.transaction.id,
                    command.onlineAuthEvent.orEmpty()
                )
            )

            is TransactionAuthorizerReaderCommand.OfflineParseOnlineAuthEvent -> action(
                TransactionAuthorizerParseOfflineOnlineAuth(
                    command.transaction.id,
                    command.onlineAuthEvent.orEmpty()
                )
            )

            is RemoveCardCommand.GetCardStatus -> action(GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> action(ShowRemoveCardMessage(command))
            is TransactionValidatorStateReaderCommand.Failed -> action(
                SetValidationFailed(
                    command.id,
                    command.reason
                )
            )

            is TransactionValidatorStateReaderCommand.SetValidated -> action(
                SetTransactionValidated(
                    command.id,
                    command.payload
                )
            )

            is TransactionValidatorStateReaderCommand.Restart -> action(
                TransactionValidationRestart(
                    command.transaction,
                    command.failureReason
                )
            )

            is RemoveCardCommand.SetCardIsRemoved -> action(RemoveCard(command.transactionId))
            is TransactionReaderCommands.RequireSignature -> action(
                TransactionRequireSignature(
                    command.id,
                    command.message,
                    command.merchantInfo,
                    command.payload,
                    command.readerPrompt
                )
            )

            is TransactionReaderCommands.SignatureCollected -> action(
                TransactionSignatureCollected(
                    command.id,
                    command.signature
                )
            )

            is TransactionSignatureCollectorReaderCommand.Failed -> action(
                TransactionSignatureFailed(
                    command.transactionId,
                    command.reason
                )
            )

            is TransactionApprovedMessageCommand.ShowApprovedMessage -> action(
                ShowApprovedMessage(
                    command.transactionId,
                    command.message,
                    command.readerPrompt
                )
            )

            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> action(
                SetApprovedMessageShown(
                    command.transactionId
                )
            )

            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> action(
                ShowPaymentCanceledMessage(
                    command.transactionId,
                    command.message,
                    command.readerPrompt
                )
            )

            is ThankYouMessageCommand.ShowThankYouMessage -> action(
                ShowThankYouMessage(
                    command.transactionId,
                    command.message,
                    command.readerPrompt
                )
            )

            is TransactionReaderCommands.Complete -> action(CompleteTransaction(command.id))
            is TransactionReaderCommands.Cancel -> action(
                CancelTransaction(
                    command.id,
                    command.reason,
                    command.showFailureMessage
                )
            )

            is ManagerReaderCommand.SetReadyState -> action(
                SetReady(
                    command.showIdle,
                    command.message,
                    command.readerPrompt
                )
            )

            is ManagerReaderCommand.SetWaitingAmount -> action(SetWaitingForAmount(command.message, command.readerPrompt))
            is ManagerReaderCommand.StopTransaction -> action(StopTransaction)
            is ManagerReaderCommand.SetUpdating -> action(SetUpdating(command.message, command.readerPrompt))
            is DatecsSoftwareUpdater.Command.SetFailed -> action(UpdateSetFailed(command.error))
            is DatecsSoftwareUpdater.Command.SetBatch -> action(UpdateSetBatch)
            is DatecsSoftwareUpdater.Command.SetInProgress -> action(
                UpdateSetInProgress(
                    command.commands,
                    command.context
                )
            )

            is DatecsSoftwareUpdater.Command.RunCommand -> action(UpdateRunCommand(command.command))
            is DatecsSoftwareUpdater.Command.SetRebooting -> action(UpdateSetRebooting(command.command))
            is DatecsSoftwareUpdater.Command.Restart -> action(UpdateRestart)
            is DatecsSoftwareUpdater.Command.Reconnect -> action(UpdateReconnect)
            is DatecsSoftwareUpdater.Command.RebootTimeout -> action(UpdateRebootTimeout)
            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> action(
                UpdateTransaction(command.transaction)
            )

            is ManagerReaderCommand.Connect -> action(Connect)
            is ManagerReaderCommand.Disconnect -> action(Disconnect)
            is ReaderCommand.WakeUp -> action(DatecsReaderV3.Action.WakeUp)
            is TransactionReaderCommands.RequestAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.ConfigureAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.CancelAccessibilityModeConfiguration -> throw AssertionError("Not supported by external readers")
            // Any other command is passed on as a generic request
            else -> !action(Request(command))
        }
    }

    // Sends the reader command or posts the action that each state change calls for.
    internal fun mutate(old: ReaderState, state: ReaderState) {
        when (state) {
            is State.AttachedToTransport -> {
                // Attaching is rejected when it directly follows Connecting, and the
                // AssertionError propagates to the caller of mutate.
                if (old is ReaderState.Connecting) {
                    throw AssertionError("The state transition is not allowed")
                }

                // Callbacks run on this reader's loop, not on the thread that changes
                // userConfigState.
                userConfigState.addObserver(userConfigObserver, loop)

                addTransportObserver()
            }

            is State.Connecting,
            is State.UpdateReconnecting -> {
                // Connecting and UpdateReconnecting may only follow DeepSleep, AttachedToTransport
                // or UpdateApplying. Any other predecessor throws.
                if (!(
                        old is State.DeepSleep
                            || old is State.AttachedToTransport
                            || old is State.UpdateApplying
                        )
                ) {
                    throw AssertionError("The state transition is not allowed")
                }

                // isUpdatingReader is true only when this connection is the reconnect after an
                // update.
                connectToTransport(isUpdatingReader = state is State.UpdateReconnecting)
            }

            is State.Unknown -> if (old is State.VerifyKey) {
                setTransportEncryption(old.encryption)
            }

            is State.VerifyKey -> {
                sendCommandToTransport(
                    DatecsReaderCommand.VerifyKey(kcv = state.encryption.kcv)
                        .toCroneCommand(sequence.nextValue()),
                )
            }

            is State.ConfigurationStarting -> {
                // Repeated entries redisplay the configuring screen each time.
                val screen = ReaderScreen.ConfiguringReader
                CommandBuilder(sequence.nextValue(), 1296)
                    .data(buildDisplayScreenCommand(screen.id))
                    .build().apply {
                        sendCommandToTransport(this)
                        logger.d("Displaying ${screen.id} screen")
                    }
            }

            is State.Resetting -> {
                // The reset command is handed to the transport before the disconnect is posted.
                sendCommandToTransport(CommandBuilder(sequence.nextValue(), 256).build())
                post(Action.DisconnectTransport)
            }

            is State.ConfigurationFailing -> {
                CommandBuilder(sequence.nextValue(), 1296)
                    .data(buildDisplayScreenCommand(ReaderScreen.ConfirmationStatus.id))
                    .build().apply {
                        sendCommandToTransport(this)
                    }
            }

            is State.AwaitingAwake -> wakeUpReader(state.wakeUpChain)

            is State.FetchingBatteryStats -> {
                sendCommandToTransport(
                    ManagerReaderCommand.GetInfo.toCroneCommand(
                        sequence.nextValue(),
                    ),
                )
            }

            is State.FetchingCardPresenceStats -> {
                CommandBuilder(sequence.nextValue(), 258).build().apply {
                    sendCommandToTransport(this)
                }
            }

            is State.SwitchingBrightness -> {
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 261)
                        .data(buildSetBrightnessCommand(state.brightnessLevel))
                        .build(),
                )
            }

            is State.SwitchingToReady -> {
                // Only the first entry displays Hello; staying in SwitchingToReady sends nothing.
                if (old !is State.SwitchingToReady) {
                    val screen = ReaderScreen.Hello
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(screen.id))
                        .build().apply {
                            sendCommandToTransport(this)
                            logger.d("Displaying $screen screen")
                        }
                }
            }

            is State.SwitchingToWaitingForAmount -> {
                if (old !is State.SwitchingToWaitingForAmount) {
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.WaitingForAmount.id))
                        .build().apply {
                            sendCommandToTransport(this)
                            logger.d("Displaying ${ReaderScreen.WaitingForAmount.id} screen")
                        }
                }
            }

            is State.TransactionFetchingCardState -> {
                if (old !is State.TransactionFetchingCardState) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 258).build(),
                    )
                }
            }

            is State.WaitingForGratuity -> {
                // Coming back from a tipping amount error keeps the prompt already on the reader,
                // so nothing is resent.
                if (old is State.WaitingForGratuity || old is State.ShowingTippingAmountError) {
                    return // Nothing new to send
                }
                // A WaitingForGratuity state without a reader command is treated as unsupported
                // and throws.
                val command = state.command ?: throw AssertionError("In app tipping not implemented for reader")
                sendCommandToTransport(command)
            }

            is State.CancelingGratuity -> {
                if (old !is State.CancelingGratuity) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1030).build(),
                    )
                }
            }

            is State.ShowingGratuityErrorMessage -> {
                if (old !is State.ShowingGratuityErrorMessage) {
                    CommandBuilder(sequence.nextValue(), 1289)
                        .data(buildDisplayPromptPayload(state.readerPrompt!!))
                        .build()
                        .apply {
                            sendCommandToTransport(this)
                        }
                }
            }

            is State.ShowingWaitingForInstallmentMessage -> {
                if (old !is State.ShowingWaitingForInstallmentMessage) {
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.Hello.id))
                        .build().apply {
                            sendCommandToTransport(this)
                        }
                }
            }

            is State.TransactionInitializing -> {
                // The command comes prebuilt on the state and is sent once per entry into
                // TransactionInitializing.
                if (old !is State.TransactionInitializing) {
                    sendCommandToTransport(state.command)
                }
            }

            is State.TransactionAuthBatchWaiting -> {
                if (old !is State.TransactionAuthBatchWaiting) {
                    // The state carries a reader command that is converted here with a fresh
                    // sequence number.
                    state.command
                        .toCroneCommand(sequence.nextValue())
                        .apply { sendCommandToTransport(this) }
                }
            }

            is State.PinEntranceCanceledByApp,
            is State.OnlinePinEntranceCanceledByApp -> {
                if (old !is State.PinEntranceCanceledByApp && old !is State.OnlinePinEntranceCanceledByApp) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1027).build(),
                    )
                }
            }

            is State.SignatureCollecting -> {
                // This is shown on every entry, including a repeat of SignatureCollecting.
                val screen = ReaderScreen.PleaseSign
                CommandBuilder(sequence.nextValue(), 1296)
                    .data(buildDisplayScreenCommand(screen.id))
                    .build().apply {
                        sendCommandToTransport(this)
                        logger.d("Displaying $screen screen")
                    }
            }

            is State.WaitingCardStatus -> {
                if (old !is State.WaitingCardStatus) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 258).build(),
                    )
                }
            }

            is State.ShowingRemoveCardMessage -> {
                if (old !is State.ShowingRemoveCardMessage) {
                    // No tip is assumed unless gratuity is a GratuityInfo.Value with an amount
                    // above zero. For example, an amount of 0 or a missing amount is true, while
                    // 150 is false.
                    val noTipEngaged = state.transaction.gratuity
                        .let { gratuity ->
                            gratuity as? GratuityInfo.Value
                        }?.amount
                        ?.let { value -> value <= 0L } ?: true

                    // A positive tip shows RemoveCard. No tip shows ApprovedRemoveCard instead.
                    val screen = when (noTipEngaged) {
                        false -> ReaderScreen.RemoveCard
                        true -> ReaderScreen.ApprovedRemoveCard
                    }

                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(screen.id))
                        .build().apply {
                            sendCommandToTransport(this)
                            logger.d("Displaying ${screen.id} screen")
                        }
                }
            }

            is State.ShowingRemoveCardApprovedWithTip -> {
                if (old !is State.ShowingRemoveCardApprovedWithTip) {
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.ApprovedThankYouWithTip.id))
                        .build().apply {
                            sendCommandToTransport(this)
                            logger.d("Displaying ${ReaderScreen.ApprovedThankYouWithTip.id} screen")
                        }
                }
            }

            is State.DisplayApprovedMessage -> {
                // The no-tip check is the same as in ShowingRemoveCardMessage. There is no
                // old-state guard, so the screen is redisplayed on every entry.
                val noTipEngaged = state.transaction.gratuity
                    .let { gratuity ->
                        gratuity as? GratuityInfo.Value
                    }?.amount
                    ?.let { value -> value <= 0L } ?: true

                // A positive tip shows ApprovedThankYouWithTip; otherwise ApprovedThankYou is
                // shown.
                val screen = when (noTipEngaged) {
                    false -> ReaderScreen.ApprovedThankYouWithTip
                    true -> ReaderScreen.ApprovedThankYou
                }

                CommandBuilder(sequence.nextValue(), 1296)
                    .data(buildDisplayScreenCommand(screen.id))
                    .build().apply {
                        sendCommandToTransport(this)
                        logger.d("Displaying ${screen.id} screen")
                    }
            }

            is State.ShowingThankYouMessage -> {
                // The tip check and screen choice match DisplayApprovedMessage.
                val noTipEngaged = state.transaction.gratuity
                    .let { gratuity ->
                        gratuity as? GratuityInfo.Value
                    }?.amount
                    ?.let { value -> value <= 0L } ?: true

                val screen = when (noTipEngaged) {
                    false -> ReaderScreen.ApprovedThankYouWithTip
                    true -> ReaderScreen.ApprovedThankYou
                }

                CommandBuilder(sequence.nextValue(), 1296)
                    .data(buildDisplayScreenCommand(screen.id))
                    .build().apply {
                        sendCommandToTransport(this)
                        logger.d("Displaying ${screen.id} screen")
                    }
            }

            is State.ShowingPaymentCanceledMessage -> {
                // There is no old-state guard, so each entry resends the cancelled screen and
                // takes a new sequence number.
                CommandBuilder(sequence.nextValue(), 1296)
                    .data(buildDisplayScreenCommand(ReaderScreen.PaymentCancelled.id))
                    .build().apply {
                        sendCommandToTransport(this)
                        logger.d("Displaying ${ReaderScreen.PaymentCancelled.id} screen")
                    }
            }

            is State.TransactionAuthBatchDone,
            is State.TransactionAuthFastContactlessApproveOnHold,
            is State.TransactionAuthFastContactlessDeclinedOnHold -> {
                // Events gathered during the auth batch are replayed in their original order as
                // responses once the batch ends. Entering from any other state posts nothing.
                if (old is State.TransactionAuthBatch) {
                    old.events.map { Action.Response(null, it) }.forEach { post(it) }
                } else if (old is State.TransactionAuthBatchStandby) {
                    old.events.map { Action.Response(null, it) }.forEach{ post(it) }
                }
            }

            is State.TransactionCanceling -> {
                if (old !is State.TransactionCanceling) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1027).build(),
                    )
                }
            }

            is State.TransactionCanceled -> {
                if (old is State.TransactionCanceling) {
                    // The completion event stored while canceling, if any, is delivered only when
                    // TransactionCanceled directly follows TransactionCanceling.
                    old.completeEvent?.run { post(Action.Response(null, this)) }
                }
            }

            is State.SwitchingToUpdating -> {
                if (old is State.SwitchingToUpdating) return // nothing to send

                val screen = ReaderScreen.Hello
                CommandBuilder(sequence.nextValue(), 1296)
                    .data(buildDisplayScreenCommand(screen.id))
                    .build().apply {
                        sendCommandToTransport(this)
                        logger.d("Displaying $screen screen")
                    }
            }

            is State.UpdateBatching -> {
                if (old !is State.UpdateBatching) {
                    // Batches are sent only on entry. Each new batch therefore needs a different
                    // state in between, or it is not sent.
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is State.UpdateRebooting -> {
                if (old !is State.UpdateRebooting) {
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is State.TransactionCompletedDetachedFromReader -> {
                // The transport is dropped once the transaction result no longer needs the reader.
                // Repeats of this state post nothing.
                if (old !is State.TransactionCompletedDetachedFromReader) {
                    post(Action.DisconnectTransport)
                }
            }

            is State.TransactionFailedDetachedFromReader -> {
                if (old !is State.TransactionFailedDetachedFromReader) {
                    post(Action.DisconnectTransport)
                }
            }

            is ReaderState.Disconnecting -> {
                // This runs on every entry into Disconnecting, with no check of the previous
                // state.
                disconnectFromTransport()
            }

            is ReaderState.Disconnected -> {
                // This stops user config changes from posting firmware or reattach actions after
                // the reader is gone.
                userConfigState.removeObserver(userConfigObserver)
            }

            is State.TransactionAuthOfflineAuthFinishing -> {
                sendCommandToTransport(CommandBuilder(sequence.nextValue(), 1032).build())
            }
        }
    }

    // Dispatches each action to the reduce overload for its concrete type.
    internal fun reduce(current: ReaderState, action: Action): ReaderState = when (action) {
        is Action.Connect -> reduce(current, action)
        is Action.Disconnect -> reduce(current, action)
        is Action.DisconnectTransport -> reduce(current, action)
        is Action.Connected -> reduce(current, action)
        is Action.AwaitingRx -> reduce(current, action)
        is Action.Request -> reduce(current, action)
        is Action.Response -> reduce(current, action)
        is Action.SetEncryption -> reduce(current, action)
        is Action.SetKeyIsInvalid -> reduce(current, action)
        is Action.CommandTimeout -> reduce(current, action)
        is Action.CommandNotSent -> reduce(current, action)
        is Action.ConfigurationStart -> reduce(current, action)
        is Action.ConfigurationBatch -> reduce(current, action)
        is Action.ConfigurationBatchResult -> reduce(current, action)
        is Action.FinishConfigurationCommand -> reduce(current, action)
        is Action.ConfigurationFailed -> reduce(current, action)
        is Action.ConfigurationDone -> reduce(current, action)
        is Action.SetNotConfiguredState -> reduce(current, action)
        is Action.UpdateDescriptorsBatch -> reduce(current, action)
        is Action.UpdateDescriptorsDone -> reduce(current, action)
        is Action.UpdateDescriptorsFailed -> reduce(current, action)
        is Action.StartTransaction -> reduce(current, action)
        is Action.TransactionApproved -> reduce(current, action)
        is Action.DescriptorFetcherBatch -> reduce(current, action)
        is Action.DescriptorFetcherFailed -> reduce(current, action)
        is Action.SetHasDescriptors -> reduce(current, action)
        is Action.RequestGratuity -> reduce(current, action)
        is Action.CancelGratuity -> reduce(current, action)
        is Action.FailGratuity -> reduce(current, action)
        is Action.SetGratuityValue -> reduce(current, action)
        is Action.ShowGratuityErrorMessage -> reduce(current, action)
        is Action.ShowTippingAmountError -> reduce(current, action)
        is Action.CloseTippingAmountError -> reduce(current, action)
        is Action.FailInstallment -> reduce(current, action)
        is Action.WaitForInstallment -> reduce(current, action)
        is Action.SelectInstallment -> reduce(current, action)
        is Action.SetFinalAmount -> reduce(current, action)
        is Action.InitTransaction -> reduce(current, action)
        is Action.RequestAuth -> reduce(current, action)
        is Action.RequestValidation -> reduce(current, action)
        is Action.InitTransactionFailed -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactLessRequest -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessAbort -> reduce(current, action)
        is Action.TransactionAuthorizerFcCompletedDetachedFromReader -> reduceRest(current, action)
        is Action.TransactionAuthorizerFastContactlessFailed -> reduce(current, action)
        is Action.TransactionAuthorizerFailed -> reduce(current, action)
        is Action.WakeUp -> reduce(current, action)
        is Action.SendWakeupChain -> reduce(current, action)
        is Action.TransactionAuthorizerBatch -> reduce(current, action)
        is Action.TransactionAuthorizerBatchDone -> reduce(current, action)
        is Action.TransactionAuthorizerRunCommand -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessApproveOnHold -> reduceRest(current, action)
        is Action.TransactionAuthorizerFastContactlessDeclinedOnHold -> reduceRest(current, action)
        is Action.TransactionAuthorizerFastContactlessRestart -> reduceRest(current, action)
        is Action.GetCardStatus -> reduceRest(current, action)
        is Action.ShowRemoveCardMessage -> reduceRest(current, action)
        is Action.SetTransactionValidated -> reduce(current, action)
        is Action.TransactionValidationRestart -> reduce(current, action)
        is Action.SetValidationFailed -> reduceRest(current, action)
        is Action.RemoveCard -> reduceRest(current, action)
        is Action.TransactionRequireSignature -> reduceRest(current, action)
        is Action.TransactionSignatureCollected -> reduceRest(current, action)
        is Action.TransactionSignatureFailed -> reduceRest(current, action)
        is Action.ShowApprovedMessage -> reduceRest(current, action)
        is Action.SetApprovedMessageShown -> reduceRest(current, action)
        is Action.ShowPaymentCanceledMessage -> reduceRest(current, action)
        is Action.ShowThankYouMessage -> reduceRest(current, action)
        is Action.CompleteTransaction -> reduce(current, action)
        is Action.CancelTransaction -> reduce(current, action)
        is Action.SetReady -> reduce(current, action)
        is Action.SetWaitingForAmount -> reduce(current, action)
        is Action.StopTransaction -> reduce(current, action)
        is Action.CheckSleep -> reduce(current, action)
        is Action.SetUpdating -> reduce(current, action)
        is Action.UpdateSetInProgress -> reduce(current, action)
        is Action.UpdateRunCommand -> reduce(current, action)
        is Action.UpdateSetFailed -> reduce(current, action)
        is Action.UpdateSetBatch -> reduce(current, action)
        is Action.UpdateSetRebooting -> reduce(current, action)
        is Action.UpdateRestart -> reduce(current, action)
        is Action.UpdateReconnect -> reduce(current, action)
        is Action.UpdateRebootTimeout -> reduce(current, action)
        is Action.UpdateTransaction -> reduce(current, action)
        is Action.TransactionAuthorizerFinishOfflineAuth -> reduceRest(current, action)
        is Action.TransactionAuthorizerParseOfflineOnlineAuth -> reduceRest(current, action)
    }

    /**
     * Sealed, so the when in reduce, used as an expression, must cover every subclass. Adding an
     * Action without a matching branch there fails to compile. Every toString returns only a fixed
     * name, so byte arrays, commands and encryption data carried by an action never appear when it
     * is printed or logged.
     */
    sealed class Action {
        /**
         * Actions without data are objects: there is one shared instance of each, and reduce
         * matches them by type.
         */
        object Connect : Action() {
            override fun toString() = "Connect"
        }

        object Connected : Action() {
            override fun toString() = "Connected"
        }

        /**
         * This is a plain class, not a data class, so two instances holding equal bytes are not
         * equal. A ByteArray also compares by reference.
         */
        class AwaitingRx(val cnData: ByteArray) : Action() {
            override fun toString() = "AwaitingRx"
        }

        object WakeUp : Action() {
            override fun toString() = "WakeUp"
        }

        class SendWakeupChain(val data: ByteArray) : Action() {
            override fun toString() = "SendWakeupChain"
        }

        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }

        object DisconnectTransport : Action() {
            override fun toString() = "DisconnectTransport"
        }

        class Request(val command: ReaderCommand) : Action() {
            override fun toString() = "Request"
        }

        /**
         * Carries both the command that was sent and the reply that came back, so handling can
         * depend on which request was answered.
         */
        class Response(val request: CroneCommand?, val response: CroneCommand) : Action() {
            override fun toString() = "Response"
        }

        /**
         * The toString below keeps the encryption object out of printed text.
         */
        class SetEncryption(val encryption: ChannelEncryption) : Action() {
            override fun toString() = "SetEncryption"
        }

        object SetKeyIsInvalid : Action() {
            override fun toString() = "SetKeyIsInvalid"
        }

        object CommandTimeout : Action() {
            override fun toString() = "CommandTimeout"
        }

        object CommandNotSent : Action() {
            override fun toString() = "CommandNotSent"
        }

        object CheckSleep : Action() {
            override fun toString() = "CheckSleep"
        }

        class ConfigurationStart(
            val message: String,
            val context: ReaderConfigurator.ConfigurationContext
        ) : Action() {
            /**
             * Prints as StartConfiguration, not as the class name, so log searches must use that
             * text.
             */
            override fun toString() = "StartConfiguration"
        }

        /**
         * Here context is a plain String, unlike the ConfigurationContext in ConfigurationStart.
         */
        class ConfigurationBatch(
            val commands: List<ParametrisedCommand>,
            val context: String
        ) : Action() {
            override fun toString() = "ConfigurationBatch"
        }

        /**
         * Result bytes are kept as a List of ByteArray. As with AwaitingRx, equality on these
         * arrays is by reference.
         */
        class ConfigurationBatchResult(
            val result: List<ByteArray>,
            val context: String
        ) : Action() {
            override fun toString() = "ConfigurationBatchResult"
        }

        /**
         * Named commands are looked up by String key, so only one NamedCommand can exist per name.
         */
        class FinishConfigurationCommand(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported,
            val storeAndForwardSupported: StoreAndForwardSupported
        ) : Action() {
            override fun toString() = "FinishConfigurationCommand"
        }

        class ConfigurationFailed(
            val error: ReaderConfigurator.Error,
            val message: String
        ) : Action() {
            override fun toString() = "ConfigurationFailed"
        }

        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString() = "ConfigurationDone"
        }

        object SetNotConfiguredState : Action() {
            override fun toString() = "SetNotConfiguredState"
        }

        /**
         * Same field types as ConfigurationBatch, but in reverse order. Because the types differ,
         * positional arguments in the wrong order fail to compile instead of being silently
         * swapped.
         */
        class UpdateDescriptorsBatch(
            val context: String,
            val commands: List<ParametrisedCommand>
        ) : Action() {
            override fun toString() = "UpdateDescriptorsBatch"
        }

    /**
     * Every step of this reader is one subtype of this sealed class, so a `when` over Action must
     * cover each one. Adding a subtype breaks any exhaustive `when` until it handles the new case.
     */
        // A plain object, so it keeps the default identity-based toString and equals.

        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString() = "UpdateDescriptorsDone"
        }

        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString() = "UpdateDescriptorsFailed"
        }

        // There is no toString override, so this renders with the default Object form (class name
        // and hash) rather than its fields.
        class SetReady(
                val showIdle: Boolean,
                val message: String,
                val readerPrompt: ReaderPrompt
        ) : Action()

        // Like SetReady, this keeps the default toString, so its message and prompt are not shown
        // when it is printed.
        class SetWaitingForAmount(
                val message: String,
                val readerPrompt: ReaderPrompt
        ) : Action()

        // toString shows only the transaction id, not the full TransactionInfo.
        class StartTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString() = "StartTransaction[${transaction.id}]"
        }

        class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) :
                Action() {
            override fun toString() = "TransactionApproved[$id]"
        }

        class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() {
            override fun toString() = "DescriptorFetcherBatch"
        }

        // The descriptor bytes are left out of toString, so logging this action prints only its
        // name and not the raw data.
        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString() = "SetHasDescriptors"
        }

        class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "DescriptorFetcherFailed"
        }

        // The command builder is carried along with the gratuity limits and is not shown in
        // toString.
        class RequestGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val command: ParametrisedCommand.Builder,
        ) : Action() {
            override fun toString() = "RequestGratuity[${transaction.id}]"
        }

        class ShowGratuityErrorMessage(
                val id: UUID,
                val message: String,
                val error: GratuityValueError,
                val readerPrompt: ReaderPrompt
        ) : Action() {
            override fun toString() = "ShowGratuityErrorMessage[$id]"
        }

        class ShowTippingAmountError(
                val id: UUID,
                val message: String,
                val error: GratuityValueError,
                val readerPrompt: ReaderPrompt
        ) : Action() {
            override fun toString() = "ShowTippingAmountError[$id]"
        }

        class CloseTippingAmountError(val id: UUID) : Action() {
            override fun toString() = "CloseTippingAmountError[$id]"
        }

        class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "CancelGratuity[$id]"
        }

        class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailGratuity[$id]"
        }

        class SetGratuityValue(val transaction: TransactionInfo) : Action() {
            override fun toString() = "SetGratuityValue[${transaction.id}]"
        }

        class SetFinalAmount(val transaction: TransactionInfo) : Action() {
            override fun toString() = "SetFinalAmount[${transaction.id}]"
        }

        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
            override fun toString() = "SelectInstallment[${id}]"
        }

        class WaitForInstallment(
                val id: UUID,
                val options: List<InstallmentOption>,
                val message: String
        ) : Action() {
            override fun toString() = "WaitForInstallment[$id]"
        }

        class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailInstallment[${id}]"
        }

        class InitTransaction(val command: ParametrisedCommand.Builder, val context: String) :
                Action() {
            override fun toString() = "InitTransaction"
        }

        class InitTransactionFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "InitTransactionFailed"
        }

        // toString shows only the id. The config and raw response bytes never become part of the
        // logged text.
        class RequestAuth(
                val id: UUID,
                val config: TransactionConfig,
                val response: List<ByteArray>
        ) : Action() {
            override fun toString() = "RequestAuth[$id]"
        }

        class RequestValidation(
                val id: UUID,
                val config: TransactionConfig,
                val response: List<ByteArray>
        ) : Action() {
            override fun toString() = "RequestValidation[$id]"
        }

        class UpdateTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString() = "UpdateTransaction"
        }

        // Both payloads default to null. Nothing here stops a caller from passing both, or
        // neither, so whoever handles this action has to deal with every combination.
        class TransactionAuthorizerBatch constructor(
            val id: UUID,
            val commands: List<ParametrisedCommand>,
            val transactionConfig: TransactionConfig,
            val approvedPayload: TransactionApprovedPayload? = null,
            val declinedPayload: TransactionDeclinedPayload? = null,
        ) : Action() {
            override fun toString() = "TransactionAuthorizerBatch[$id]"
        }

        class TransactionAuthorizerBatchDone(val id: UUID) : Action() {
            override fun toString() = "TransactionAuthorizerBatchDone[$id]"
        }

        class TransactionAuthorizerRunCommand(val id: UUID, val command: ParametrisedCommand.Builder) :
                Action() {
            override fun toString() = "TransactionAuthorizerRunCommand[$id]"
        }

        // sendAbort defaults to false, so a failure raised without it does not ask for an abort.
        // Callers must set it explicitly when they want one.
        class TransactionAuthorizerFailed(
                val id: UUID,
                val reason: TransactionFailureReason,
                val sendAbort: Boolean = false
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFailed[$id]"
        }

        class TransactionAuthorizerFastContactLessRequest(val id: UUID) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactLessRequest[$id]"
        }

        class TransactionAuthorizerFastContactlessApproveOnHold(
                val id: UUID,
                val approvedPayload: TransactionApprovedPayload
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessApproveOnHold[$id]"
        }

        class TransactionAuthorizerFastContactlessDeclinedOnHold(
                val id: UUID,
                val declinedPayload: TransactionDeclinedPayload
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessDeclinedOnHold[$id]"
        }

        class TransactionAuthorizerFastContactlessRestart(
                val transaction: TransactionInfo,
                val failureReason: TransactionFailureReason
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessRestart[${transaction.id}]"
        }

        class TransactionAuthorizerFastContactlessAbort(
            val id: UUID,
            val failureReason: TransactionFailureReason
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessAbort[$id]"
        }

        class TransactionAuthorizerFcCompletedDetachedFromReader(
            val id: UUID,
            val approvedPayload: TransactionApprovedPayload
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFcCompletedDetachedFromReader[$id]"
        }

        class TransactionAuthorizerFastContactlessFailed(
            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessFailed[$id]"
        }

        class TransactionAuthorizerFinishOfflineAuth(
            val id: UUID,
            val onlineAuthEvent: List<ByteArray>
        ) : Action() {
            override fun toString() = "TransactionAuthorizerFinishOfflineAuth[$id]"
        }

        // Being a data object, this gets a toString of just its name and structural equality. The
        // plain objects and classes here keep the default identity-based equals.

    // Actions accepted by the reader's state handling
        class TransactionAuthorizerParseOfflineOnlineAuth(
            val id: UUID,
            val onlineAuthEvent: List<ByteArray>,
        ) : Action() {

            /**
             * toString names only the id, so logging this action never prints the onlineAuthEvent
             * byte arrays.
             */
            override fun toString() = "TransactionAuthorizerParseOfflineOnlineAuth[$id]"
        }

        class SetTransactionValidated(
            val id: UUID,
            val payload: TransactionApprovedPayload,
        ) : Action() {

            /**
             * Only the id is printed; the approval payload stays out of log output.
             */
            override fun toString() = "SetTransactionValidated[$id]"
        }

        class SetValidationFailed(val id: UUID, val reason: TransactionFailureReason) :
            Action() {

            override fun toString() = "SetValidationFailed[$id]"
        }

        /**
         * failureReason may be null. toString reads transaction.id, so it needs a transaction
         * instance.
         */
        class TransactionValidationRestart(
            val transaction: TransactionInfo,
            val failureReason: TransactionFailureReason?,
        ) : Action() {

            override fun toString() = "TransactionValidationRestart[${transaction.id}]"
        }

        class TransactionRequireSignature(
            val id: UUID,
            val message: String,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload,
            val readerPrompt: ReaderPrompt
        ) : Action() {

            override fun toString() = "TransactionRequireSignature[$id]"
        }

        class TransactionSignatureCollected(
            val id: UUID,
            val signature: Signature,
        ) : Action() {

            /**
             * Only the id is printed; the collected signature is never written to logs through
             * toString.
             */
            override fun toString() = "TransactionSignatureCollected[$id]"
        }

        class TransactionSignatureFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
        ) : Action() {

            override fun toString() = "TransactionSignatureFailed[$id]"
        }

        class GetCardStatus(val transactionId: UUID) : Action() {

            override fun toString() = "GetCardStatus[$transactionId]"
        }

        class ShowRemoveCardMessage(val command: RemoveCardCommand.ShowRemoveCardMessage) :
            Action() {

            override fun toString() = "ShowRemoveCardMessage"
        }

        class RemoveCard(val transactionId: UUID) : Action() {

            override fun toString() = "RemoveCard[$transactionId]"
        }

        class ShowApprovedMessage(
            val transactionId: UUID,
            val message: String,
            val readerPrompt: ReaderPrompt
        ) :
            Action() {

            override fun toString() = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShown(val transactionId: UUID) :
            Action() {

            override fun toString() = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessage(
            val transactionId: UUID,
            val message: String,
            val readerPrompt: ReaderPrompt
        ) :
            Action() {

            override fun toString() = "ShowThankYouMessage[$transactionId]"
        }

        /**
         * readerPrompt is nullable here, unlike in ShowApprovedMessage and ShowThankYouMessage.
         */
        class ShowPaymentCanceledMessage(
            val transactionId: UUID,
            val message: String,
            val readerPrompt: ReaderPrompt?
        ) :
            Action() {

            override fun toString() = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransaction(val transactionId: UUID) : Action() {

            override fun toString() = "CompleteTransaction[$transactionId]"
        }

        /**
         * Callers that omit showFailureMessage get true.
         */
        class CancelTransaction(
            val transactionId: UUID,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean = true
        ) : Action() {

            override fun toString() = "CancelTransaction[$transactionId]"
        }

        /**
         * Actions that carry no data are objects, so a single shared instance is used and equality
         * falls back to identity.
         */
        object StopTransaction : Action() {

            override fun toString() = "StopTransaction"
        }

        class SetUpdating(val message: String, val readerPrompt: ReaderPrompt) :
            Action() {

            override fun toString() = "SetUpdating"
        }

        class UpdateRunCommand(
            val command: ParametrisedCommand.Builder,
        ) : Action() {

            override fun toString() = "UpdateRunCommand"
        }

        class UpdateSetInProgress(
            val commands: List<ParametrisedCommand>,
            val context: DatecsSoftwareUpdater.UpdateContext,
        ) : Action() {

            /**
             * toString leaves out the command list and context, so the log line stays the same
             * length for any batch size.
             */
            override fun toString() = "UpdateSetInProgress"
        }

        class UpdateSetFailed(val error: UpdateReaderError) : Action() {

            override fun toString() = "UpdateSetFailed"
        }

        object UpdateSetBatch : Action() {

            override fun toString() = "UpdateSetBatch"
        }

        object UpdateRestart : Action() {

            override fun toString() = "UpdateRestart"
        }

        class UpdateSetRebooting(
            val command: ParametrisedCommand.Builder,
        ) : Action() {

            override fun toString() = "UpdateSetRebooting"
        }

        object UpdateReconnect : Action() {

            override fun toString() = "UpdateReconnect"
        }

        object UpdateRebootTimeout : Action() {

            override fun toString() = "UpdateRebootTimeout"
        }
    }


}
