package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager.GratuityStatus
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
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState.NotPresented
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toGratuityAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.SendWithoutResponse
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.io.IOException
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal val Log.Companion.datecsReaderV2: Log by lazy { Log.get("DatecsReaderV2") }

/**
 * File-private, so the same name in DatecsReaderV3.kt does not clash.
 */
private const val FEATURE_RESET = "payments-sdk-android-cardreader-reset"

internal class DatecsReaderV2(
  private val ioDispatcher: CoroutineDispatcher,
  private val name: String,
  private val bluetoothAddress: String,
  private val color: ReaderColor,
  private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig?>,
  private val readerTransportRepository: ReaderTransportRepository,
  private val loop: EventsLoop = EventsLoop.readers,
  initialState: DatecsReader.State = DatecsReader.State.Initial,
) : DatecsReader, MultiTransportReader {

  /**
   * Extends AssertionError, which is an Error and not an Exception, so a catch of Exception does
   * not stop it.
   */
  class UnexpectedActionForState(current: ReaderState, action: Action) :
    AssertionError("Action $action is not supported in state $current")

  class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) :
    AssertionError("Command $response is not expected in state $current")

  private val logger = Log.datecsReaderV2[bluetoothAddress]

  private val sequence = SequenceNumberImpl()

  private val _state: MutableState<ReaderState> = MutableState.create(initialState, ::mutate)

  override val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state

  private val readerCommandsMutex = Mutex()

  override val activeTransportType: MutableStateFlow<TransportType?> = MutableStateFlow(null)

  private var serialNumber = ""

  /**
   * The SupervisorJob keeps one failed child coroutine from cancelling the others. Disconnected
   * cancels the whole scope.
   */
  private var scope = CoroutineScope(ioDispatcher + SupervisorJob())

  private var userConfig: UserConfig? = null

  override var previousActiveTransportType: TransportType? = null
    private set

  private val userConfigObserver: StateObserver<UserConfig?> = object : StateObserver<UserConfig?> {
    override fun onNext(value: UserConfig?) {
      userConfig = value
    }
  }

  /**
   * Any response in TransactionAuthBatch moves to Standby. The response is kept as an event and
   * both payloads are carried over.
   */
  private fun onOnlineAuthResponse(
    current: DatecsReader.State.TransactionAuthBatch,
    command: CroneCommand?,
    response: CroneCommand
  ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
    current.info, current.stats, current.configuration, current.transaction, current.transactionConfig,
    current.commands, current.results, current.events + response,
    current.approvedPayload, current.declinedPayload
  )

  /**
   * In Standby a response is only recorded as an event. The state stays Standby.
   */
  private fun onOnlineAuthResponse(
    current: DatecsReader.State.TransactionAuthBatchStandby,
    command: CroneCommand?,
    response: CroneCommand
  ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
    current.info, current.stats, current.configuration, current.transaction, current.transactionConfig,
    current.commands, current.results, current.events + response,
    current.approvedPayload, current.declinedPayload
  )

  private fun onOnlineAuthResponse(
    current: DatecsReader.State.TransactionAuthBatchWaiting,
    command: CroneCommand?,
    response: CroneCommand
  ): ReaderState = if (command != null && command.sequence == response.sequence) {
    // The matched response's raw data is added to results and the batch goes on.
    DatecsReader.State.TransactionAuthBatch(
      current.info, current.stats, current.configuration, current.transaction, current.transactionConfig,
      current.commands, current.results + response.rawData(), current.events,
      current.approvedPayload, current.declinedPayload
    )
  } else {
    // An unmatched response keeps the pending command and stays waiting.
    DatecsReader.State.TransactionAuthBatchWaiting(
      current.info, current.stats, current.configuration, current.transaction, current.transactionConfig,
      current.commands, current.results, current.events + response,
      current.command, current.approvedPayload, current.declinedPayload
    )
  }

  /**
   * Connected only moves states that wait for a link to Unauthorized. In any other state, a
   * repeated Connected is ignored.
   */
  private fun reduce(current: ReaderState, connected: Action.Connected): ReaderState = when (current) {
    DatecsReader.State.Connecting,
    is DatecsReader.State.Sleeping,
    is DatecsReader.State.AwaitingAwake,
    is DatecsReader.State.UpdateReconnecting,
    -> DatecsReader.State.Unauthorized
    else -> current
  }

  /**
   * Batch and fetch states take every response, including invalid ones, before the validity check
   * below.
   */
  private fun reduce(current: ReaderState, response: Action.Response): ReaderState = when (current) {
    is DatecsReader.State.ConfigurationBatch -> onConfigurationResponse(
      current,
      response.request,
      response.response
    )
    is DatecsReader.State.FetchUpdateDescriptorsBatch -> onFetchUpdateDescriptorsResponse(
      current,
      response.request,
      response.response
    )
    is DatecsDescriptorsFetcherStates -> onFetchDescriptorsResponse(
      current,
      response.request,
      response.response
    )
    is DatecsReader.State.TransactionAuthBatch -> onOnlineAuthResponse(
      current,
      response.request,
      response.response
    )
    is DatecsReader.State.TransactionAuthBatchStandby -> onOnlineAuthResponse(
      current,
      response.request,
      response.response
    )
    is DatecsReader.State.TransactionAuthBatchWaiting -> onOnlineAuthResponse(
      current,
      response.request,
      response.response
    )
    is DatecsReader.State.UpdateBatching -> onUpdateBatchResponse(current, response.request, response.response)
    else -> if (!response.response.isValid) {
      // Outside those states an invalid response ends the session.
      logger.d("Not valid command received: ${response.response}")
      DatecsReader.State.Disconnecting
    } else {
      // Incoming command codes of the Datecs reader protocol
      when (response.response.command) {
        257 -> onDeviceInfo(current, response.response)
        258 -> onCardStatus(current, response.response)
        1025 -> onInitTransaction(current, response.response)
        1027 -> onTransactionCanceled(current, response.response)
        1154 -> onTransactionCompleted(current, response.response)
        1029 -> onCaptureGratuity(current, response.response)
        1153 -> onOnlineAuthRequired(current, response.response)
        1155 -> onOnlinePinCompleted(current, response.response)
        1178 -> onPinEntranceStarted(current, response.response)
        1180 -> onPinEntranceCanceled(current, response.response)
        1183 -> onPinDigitEntered(current, response.response)
        1281 -> onDisplayText(current, response.response)
        2049 -> onStartPairing(current, response.response)
        2050 -> onConfirmShared(current, response.response)
        2051 -> onNonceShared(current, response.response)
        2052 -> onDisplayCheckValue(current, response.response)
        2053 -> onFinalizeBonding(current, response.response)
        32932 -> onCompletePairing(current, response.response)
        // Codes 33171, 33173 and 33174 share one handler and differ only in the card presence they
        // report.
        33171 -> onCardPresented(current, CardPresenceState.CardInserted)
        33172 -> onCardRemoved(current, response.response)
        33173 -> onCardPresented(current, CardPresenceState.CardSwiped)
        33174 -> onCardPresented(current, CardPresenceState.CtlsCardRead)
        33182 -> onDeviceCvmRequired(current, response.response)
        33185 -> onTryOtherCard(current, response.response)
        33186 -> onTryOtherInterface(current, response.response)
        33431 -> onChargeStateChanged(current, true)
        33432 -> onChargeStateChanged(current, false)
        else -> {
          // An unknown code is logged and leaves the state unchanged.
          logger.e("Unknown command received: ${response.response}")
          current
        }
      }
    }
  }

  /**
   * Disconnect is idempotent. It does nothing in Initial or while already disconnecting or
   * disconnected.
   */
  private fun reduce(current: ReaderState, disconnect: Action.Disconnect): ReaderState = when (current) {
    is ReaderState.Initial,
    is ReaderState.Disconnecting,
    is ReaderState.Disconnected,
    -> current
    else -> DatecsReader.State.Disconnecting
  }

  /**
   * AwaitingRx is ignored while waking or rebooting. From Connecting the reader is taken as asleep
   * with the given cnData, and from any other state it is falling asleep.
   */
  private fun reduce(current: ReaderState, rx: Action.AwaitingRx): ReaderState = when (current) {
    is ReaderState.WakingUp, is UpdateReaderStates.Rebooting -> current
    is DatecsReader.State.Connecting -> DatecsReader.State.Sleeping(rx.cnData)
    else -> DatecsReader.State.FallingInSleep
  }

  /**
   * Connect only starts from Initial or Disconnected. A repeated Connect changes nothing.
   */
  private fun reduce(current: ReaderState, connect: Action.Connect): ReaderState = when (current) {
    is ReaderState.Initial,
    is ReaderState.Disconnected,
    -> DatecsReader.State.AttachedToTransport
    else -> current
  }

  /**
   * Raised only while connected. Otherwise the state is returned unchanged.
   */
  private fun throwIfConnected(current: ReaderState, action: Action): ReaderState = when {
    current.isConnected() -> throw UnexpectedActionForState(current, action)
    else -> current
  }

  private fun throwIfConnected(current: ReaderState, response: CroneCommand): ReaderState = when {
    current.isConnected() -> throw UnexpectedResponseForState(current, response)
    else -> current
  }

  /**
   * CheckSleep only reconnects from DeepSleep.
   */
  private fun reduce(current: ReaderState, sleep: Action.CheckSleep): ReaderState = when (current) {
    is DatecsReader.State.DeepSleep,
    -> DatecsReader.State.Connecting
    else -> current
  }

  /**
   * Losing the transport is expected in some states. A reboot during an update goes on to
   * UpdateApplying, and falling asleep becomes DeepSleep. The transaction states keep their data
   * and are marked true instead of disconnecting.
   */
  private fun reduce(current: ReaderState, disconnect: Action.DisconnectTransport): ReaderState = when (current) {
    is UpdateReaderStates.Rebooting -> DatecsReader.State.UpdateApplying(
      current.info,
      current.stats,
      current.configuration
    )
    is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting
    is DatecsReader.State.FallingInSleep -> DatecsReader.State.DeepSleep
    is DatecsReader.State.TransactionValidating -> DatecsReader.State.TransactionValidating(
      current.info, current.stats, current.configuration, current.transaction, current.transactionConfig,
      current.response, true
    )
    is DatecsReader.State.TransactionValidated -> DatecsReader.State.TransactionValidated(
      current.info, current.stats, current.configuration, current.transaction, current.transactionConfig,
      current.payload, true
    )
    is DatecsReader.State.TransactionAuthBatchWaiting -> when {
      // When an approved payload is already held, the transaction fails as a fast contactless
      // command. Without one, the reader disconnects.
      current.approvedPayload != null -> DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
        current.info, current.stats, current.configuration, current.transaction, current.transactionConfig
      )
      else -> DatecsReader.State.Disconnected
    }
    is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
      current.info, current.stats, current.configuration, current.transaction, current.transactionConfig
    )
    is DatecsReader.State.SignatureCollected -> DatecsReader.State.SignatureCollected(
      current.info, current.stats, current.configuration, current.transaction, current.transactionConfig,
      current.merchantInfo, current.payload, current.signature, true
    )
    is DatecsReader.State.TransactionApproved -> DatecsReader.State.TransactionCompletedDetachedFromReader(
      current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload
    )
    else -> DatecsReader.State.Disconnected
  }

  /**
   * A request never changes the state. It only decides whether the command is sent now.
   */
  private fun reduce(current: ReaderState, request: Action.Request): ReaderState {
    val command = request.command
    // A command is only sent when the reader is in the state the command belongs to
    when {
      command is DatecsReaderCommand.StartPairing ->
        if (current !is DatecsReader.State.Unauthorized) {
          logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
        } else {
          doSend(request.command)
        }
      command is DatecsReaderCommand.ShareConfirm ->
        if (current !is DatecsReader.State.PairingStarted) {
          logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
        } else {
          doSend(request.command)
        }
      command is DatecsReaderCommand.ShareNonce ->
        if (current !is DatecsReader.State.ConfirmShared) {
          logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
        } else {
          doSend(request.command)
        }
      command is DatecsReaderCommand.DisplayCheckValue ->
        if (current !is DatecsReader.State.NonceShared) {
          logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
        } else {
          doSend(request.command)
        }
      command is DatecsReaderCommand.FinalizeBonding ->
        if (current !is DatecsReader.State.CheckValueConfirmed) {
          logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
        } else {
          doSend(request.command)
        }
      // Debug commands are sent in every state.
      command is DatecsReaderCommand.DebugCommand -> doSend(request.command)
      // GetInfo is only sent while the reader state is Unknown.
      command is ManagerReaderCommand.GetInfo ->
        if (current !is ReaderState.Unknown) {
          logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
        } else {
          doSend(request.command)
        }
      command is ReaderConfigurator.Command.BatchCommand ->
        if (current !is DatecsReader.State.ConfigurationBatch) {
          logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
        } else {
          doSend(request.command)
        }
      command is DatecsUpdateDescriptorsFetcher.Command.RunCommand ->
        if (current !is DatecsReader.State.FetchUpdateDescriptorsBatch) {
          logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
        } else {
          doSend(request.command)
        }
      // Command types without a branch here are neither sent nor logged.
      command is DatecsDescriptorsFetcherCommands.RunCommand ->
        if (current !is DatecsReader.State.FetchDescriptorsBatch) {
          logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
        } else {
          doSend(request.command)
        }
    }
    return current
  }

  /**
   * From Unauthorized the key is verified first. After pairing the encryption is applied to the
   * transport before the state becomes Unknown.
   */
  private fun reduce(current: ReaderState, encryption: Action.SetEncryption): ReaderState = when (current) {
    is DatecsReader.State.Unauthorized -> DatecsReader.State.VerifyKey(encryption.encryption)
    is DatecsReader.State.PairingFinished -> {
      setTransportEncryption(encryption.encryption)
      DatecsReader.State.Unknown
    }
    else -> current
  }

  /**
   * An invalid key marks Unauthorized as Invalid. In a connected state it throws. Otherwise the
   * state is unchanged.
   */
  private fun reduce(current: ReaderState, invalid: Action.SetKeyIsInvalid): ReaderState = when (current) {
    is DatecsReader.State.Unauthorized -> DatecsReader.State.Invalid
    else -> throwIfConnected(current, invalid)
  }

    /**
     * Command timeouts and unsent commands are reduced the same way; the CommandNotSent overload
     * below mirrors this one branch for branch. Keep the two in step when changing either.
     */
    private fun reduce(current: ReaderState, timeout: Action.CommandTimeout): ReaderState {
        return when (current) {
            is DatecsReader.State.TransactionAuthBatchWaiting -> if (current.approvedPayload != null) {
                // The failed state keeps info, stats, configuration and transaction, so the
                // approved fast contactless payment can still be resolved instead of being lost to
                // a disconnect.
                DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig
                )
            } else {
                DatecsReader.State.Disconnecting
            }

            is DatecsReader.State.DisplayApprovedMessage -> if (current.isFastContactlessTx) {
                DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
            } else {
                DatecsReader.State.Disconnecting
            }

            is ReaderState.Disconnected, is UpdateReaderStates.Rebooting -> {
                current
            }

            else -> DatecsReader.State.Disconnecting
        }
    }

    /**
     * Same mapping as the CommandTimeout reducer, applied when a command could not be sent at all.
     */
    private fun reduce(current: ReaderState, sent: Action.CommandNotSent): ReaderState {
        return when (current) {
            is DatecsReader.State.TransactionAuthBatchWaiting -> if (current.approvedPayload != null) {
                DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig
                )
            } else {
                DatecsReader.State.Disconnecting
            }

            is DatecsReader.State.DisplayApprovedMessage -> if (current.isFastContactlessTx) {
                DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
            } else {
                DatecsReader.State.Disconnecting
            }

            is ReaderState.Disconnected, is UpdateReaderStates.Rebooting -> {
                current
            }

            else -> DatecsReader.State.Disconnecting
        }
    }

    /**
     * Configuration may only begin from NotConfigured. A start in any other state is dropped
     * silently rather than passed to throwIfConnected.
     */
    private fun reduce(current: ReaderState, start: Action.ConfigurationStart): ReaderState {
        return when (current) {
            is DatecsReader.State.NotConfigured -> {
                DatecsReader.State.ConfigurationStarting(
                    current.info,
                    start.message,
                    start.context
                )
            }

            else -> {
                current
            }
        }
    }

    /**
     * A new batch is accepted after ConfigurationStarted (the first batch) or after
     * ConfigurationResult (each following batch). The result list always restarts empty, so
     * results never carry over between batches.
     */
    private fun reduce(current: ReaderState, batch: Action.ConfigurationBatch): ReaderState {
        return when (current) {
            is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.ConfigurationBatch(
                    current.info,
                    current.configurationContext,
                    batch.commands,
                    emptyList(),
                    batch.context
                )
            }

            is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationBatch(
                    current.info,
                    current.configurationContext,
                    batch.commands,
                    emptyList(),
                    batch.context
                )
            }

            else -> {
                current
            }
        }
    }

    /**
     * Only the four in-progress configuration states can fail into ConfigurationFailing. A failure
     * reported in any other state leaves it unchanged.
     */
    private fun reduce(current: ReaderState, failed: Action.ConfigurationFailed): ReaderState {
        return when (current) {
            is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
                )
            }

            is DatecsReader.State.ConfigurationBatch -> {
                DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
                )
            }

            is DatecsReader.State.ConfigurationCommunicationFinished -> {
                DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
                )
            }

            is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
                )
            }

            else -> {
                current
            }
        }
    }

    /**
     * Communication is finished only after a batch result has been received. The named commands,
     * software update and PIN bypass support all come from the action, not from the current state.
     */
    private fun reduce(
        current: ReaderState,
        command: Action.FinishConfigurationCommand
    ): ReaderState {
        return when (current) {
            is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationCommunicationFinished(
                    current.info,
                    command.namedCommands,
                    command.softwareUpdate,
                    command.pinByPassSupport
                )
            }

            else -> {
                current
            }
        }
    }

    /**
     * Done is accepted straight from ConfigurationStarted as well as after communication finished,
     * so a configuration with no batches skips the batch states. Either way, the next step is
     * fetching update descriptors.
     */
    private fun reduce(current: ReaderState, done: Action.ConfigurationDone): ReaderState {
        return when (current) {
            is DatecsReader.State.ConfigurationCommunicationFinished -> {
                DatecsReader.State.FetchUpdateDescriptors(
                    current.info,
                    done.configuration
                )
            }

            is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.FetchUpdateDescriptors(
                    current.info,
                    done.configuration
                )
            }

            else -> {
                throwIfConnected(current, done)
            }
        }
    }

    private fun reduce(
        current: ReaderState,
        result: Action.ConfigurationBatchResult
    ): ReaderState {
        return when (current) {
            is DatecsReader.State.ConfigurationBatch -> {
                DatecsReader.State.ConfigurationResult(
                    current.info,
                    current.configurationContext,
                    result.result,
                    result.context
                )
            }

            else -> {
                throwIfConnected(current, result)
            }
        }
    }

    /**
     * NotConfigured is only re-entered from ConfigurationFailed, which lets a later
     * ConfigurationStart begin a fresh attempt.
     */
    private fun reduce(current: ReaderState, state: Action.SetNotConfiguredState): ReaderState {
        return when (current) {
            is DatecsReader.State.ConfigurationFailed -> {
                DatecsReader.State.NotConfigured(
                    current.info
                )
            }

            else -> {
                throwIfConnected(current, state)
            }
        }
    }

    /**
     * As with configuration batches, the descriptor batch starts with an empty result list.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateDescriptorsBatch): ReaderState {
        return when (current) {
            is DatecsReader.State.FetchUpdateDescriptors -> {
                DatecsReader.State.FetchUpdateDescriptorsBatch(
                    current.info,
                    current.configuration,
                    batch.commands,
                    emptyList(),
                    batch.context
                )
            }

            else -> {
                throwIfConnected(current, batch)
            }
        }
    }

    /**
     * Descriptors may finish with or without a batch. The stats are created from the reported
     * status alone.
     */
    private fun reduce(current: ReaderState, done: Action.UpdateDescriptorsDone): ReaderState {
        return when (current) {
            is DatecsReader.State.FetchUpdateDescriptors -> {
                DatecsReader.State.FetchingBatteryStats(
                    current.info,
                    current.configuration,
                    CardReaderStats.create(
                        updateStatus = done.status
                    )
                )
            }

            is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
                DatecsReader.State.FetchingBatteryStats(
                    current.info,
                    current.configuration,
                    CardReaderStats.create(
                        updateStatus = done.status
                    )
                )
            }

            else -> {
                throwIfConnected(current, done)
            }
        }
    }

    /**
     * A failed update descriptor fetch is reported as a configuration failure, not as its own
     * state.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateDescriptorsFailed): ReaderState {
        return when (current) {
            is DatecsReader.State.FetchUpdateDescriptors -> {
                DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
                )
            }

            is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
                DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
                )
            }

            else -> {
                throwIfConnected(current, failed)
            }
        }
    }

    /**
     * A transaction may start while idle, while waiting for an amount, or from any update state
     * except UpdateBatching.
     */
    private fun reduce(current: ReaderState, transaction: Action.StartTransaction): ReaderState {
        return when (current) {
            is DatecsReader.State.Ready -> {
                DatecsReader.State.TransactionStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                    transaction.transaction
                )
            }

            is DatecsReader.State.WaitingForAmount -> {
                DatecsReader.State.TransactionStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                    transaction.transaction
                )
            }

            is DatecsReader.State.UpdateStarted -> {
                DatecsReader.State.TransactionStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                    transaction.transaction
                )
            }

            is DatecsReader.State.UpdateFailed -> {
                DatecsReader.State.TransactionStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                    transaction.transaction
                )
            }

            is DatecsReader.State.UpdateBatch -> {
                DatecsReader.State.TransactionStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                    transaction.transaction
                )
            }

            is DatecsReader.State.UpdateBatching -> {
                DatecsReader.State.UpdateBatching(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.command,
                    transaction.transaction
                )
            }

            else -> {
                throwIfConnected(current, transaction)
            }
        }
    }

    private fun reduce(
        current: ReaderState,
        batch: Action.DescriptorFetcherBatch
    ): ReaderState {
        return when (current) {
            is DatecsReader.State.HasFinalAmount -> {
                DatecsReader.State.FetchDescriptorsBatch(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    batch.commands,
                    emptyList()
                )
            }

            else -> {
                throwIfConnected(current, batch)
            }
        }
    }

    /**
     * A descriptor fetch failure declines the transaction with no decline type and the reason from
     * the action.
     */
    private fun reduce(
        current: ReaderState,
        failed: Action.DescriptorFetcherFailed
    ): ReaderState {
        return when (current) {
            is DatecsReader.State.HasFinalAmount -> {
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    transactionConfig = null,
                    reason = failed.reason
                )
            }

            else -> {
                throwIfConnected(current, failed)
            }
        }
    }

    /**
     * If the descriptor fetch was canceled, arriving descriptors are discarded. The transaction is
     * declined with the reason stored at cancellation.
     */
    private fun reduce(current: ReaderState, descriptors: Action.SetHasDescriptors): ReaderState {
        return when (current) {
            is DatecsReader.State.FetchDescriptorsCanceled -> {
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    transactionConfig = null,
                    reason = current.reason
                )
            }

            is DatecsReader.State.FetchDescriptorsBatch -> {
                DatecsReader.State.HasDescriptors(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    descriptors.descriptors
                )
            }

            else -> {
                throwIfConnected(current, descriptors)
            }
        }
    }

    /**
     * A gratuity request for another transaction, or arriving when no transaction is active, is
     * ignored and returns the current state.
     */
    private fun reduce(current: ReaderState, gratuity: Action.RequestGratuity): ReaderState {
        return when {
            current is TransactionReaderStates && current.transaction.id == gratuity.transaction.id -> {
                when {
                    // Only Total, Extra and Percent are supported. This check runs before the
                    // version check, so an unsupported type is rejected regardless of the reader
                    // software version.
                    gratuity.requestType !is GratuityRequestType.Total &&
                            gratuity.requestType !is GratuityRequestType.Extra &&
                            gratuity.requestType !is GratuityRequestType.Percent -> {
                        DatecsReader.State.GratuityTypeNotSupported(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            gratuity.requestType,
                            gratuity.maxPercentage,
                            gratuity.allowCents
                        )
                    }

                    // The reader software must be at least the minimum version the request type
                    // declares. A lower version gets the same GratuityTypeNotSupported state as an
                    // unknown type.
                    current.info.software.softwareVersionCode < gratuity.requestType.minPAVersionCode -> {
                        DatecsReader.State.GratuityTypeNotSupported(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            gratuity.requestType,
                            gratuity.maxPercentage,
                            gratuity.allowCents
                        )
                    }

                    else -> {
                        // Rejected requests above never call sequence.nextValue(), so only
                        // requests that are actually sent advance the counter.
                        when (current) {
                            is DatecsReader.State.TransactionStarted -> {
                                DatecsReader.State.WaitingForGratuity(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    gratuity.transaction,
                                    gratuity.requestType,
                                    gratuity.maxPercentage,
                                    gratuity.allowCents,
                                    gratuity.command.toCroneCommand(sequence.nextValue())
                                )
                            }

                            is DatecsReader.State.GratuityErrorMessageShown -> {
                                DatecsReader.State.WaitingForGratuity(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    gratuity.transaction,
                                    gratuity.requestType,
                                    gratuity.maxPercentage,
                                    gratuity.allowCents,
                                    gratuity.command.toCroneCommand(sequence.nextValue())
                                )
                            }

                            // A transaction that already ended ignores the gratuity request
                            is DatecsReader.State.TransactionDeclined,
                            is TransactionReaderStates.Failing,
                            is TransactionReaderStates.Completed -> {
                                current
                            }

                            else -> {
                                throwIfConnected(current, gratuity)
                            }
                        }
                    }
                }
            }

            else -> {
                current
            }
        }
    }

    /**
     * Cancellation is only valid after CancelGratuityRequested for the same transaction id. The
     * gratuity parameters carry over so the canceling state still knows what was asked.
     */
    private fun reduce(current: ReaderState, gratuity: Action.CancelGratuity): ReaderState {
        return when {
            current is DatecsReader.State.CancelGratuityRequested &&
                    current.transaction.id == gratuity.id -> {
                DatecsReader.State.CancelingGratuity(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    gratuity.reason
                )
            }

            else -> {
                throwIfConnected(current, gratuity)
            }
        }
    }

    /**
     * A gratuity failure before or after the tip is entered declines the transaction with no
     * decline type.
     */
    private fun reduce(current: ReaderState, gratuity: Action.FailGratuity): ReaderState {
        return when {
            current is DatecsReader.State.TransactionStarted &&
                    current.transaction.id == gratuity.id -> {
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    transactionConfig = null,
                    gratuity.reason
                )
            }

            current is DatecsReader.State.GratuityProvided &&
                    current.transaction.id == gratuity.id -> {
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    transactionConfig = null,
                    gratuity.reason
                )
            }

            else -> {
                throwIfConnected(current, gratuity)
            }
        }
    }

    /**
     * The transaction from the action replaces the stored one. An unsupported gratuity type does
     * not stop the payment; it also continues to HasGratuityValue.
     */
    private fun reduce(current: ReaderState, value: Action.SetGratuityValue): ReaderState {
        return when {
            current is DatecsReader.State.TransactionStarted &&
                    current.transaction.id == value.transaction.id -> {
                DatecsReader.State.HasGratuityValue(
                    current.info,
                    current.stats,
                    current.configuration,
                    value.transaction
                )
            }

            current is DatecsReader.State.GratuityProvided &&
                    current.transaction.id == value.transaction.id -> {
                DatecsReader.State.HasGratuityValue(
                    current.info,
                    current.stats,
                    current.configuration,
                    value.transaction
                )
            }

            current is DatecsReader.State.GratuityTypeNotSupported &&
                    current.transaction.id == value.transaction.id -> {
                DatecsReader.State.HasGratuityValue(
                    current.info,
                    current.stats,
                    current.configuration,
                    value.transaction
                )
            }

            else -> {
                throwIfConnected(current, value)
            }
        }
    }

    /**
     * Error messages are only shown for a provided gratuity on the same transaction. The request
     * parameters are kept so a retry can reuse them.
     */
    private fun reduce(
        current: ReaderState,
        message: Action.ShowGratuityErrorMessage
    ): ReaderState {
        return when {
            current is DatecsReader.State.GratuityProvided &&
                    current.transaction.id == message.id -> {
                DatecsReader.State.ShowingGratuityErrorMessage(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    message.error,
                    message.message
                )
            }

            else -> {
                throwIfConnected(current, message)
            }
        }
    }

    /**
     * An installment failure declines the transaction, either before the installment prompt or
     * while waiting for it.
     */
    private fun reduce(current: ReaderState, installment: Action.FailInstallment): ReaderState {
        return when {
            current is DatecsReader.State.HasGratuityValue &&
                    current.transaction.id == installment.id -> {
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    transactionConfig = null,
                    reason = installment.reason
                )
            }

            current is DatecsReader.State.WaitingForInstallment &&
                    current.transaction.id == installment.id -> {
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    transactionConfig = null,
                    reason = installment.reason
                )
            }

            else -> {
                throwIfConnected(current, installment)
            }
        }
    }

    // Reducers: each one maps the current reader state and an incoming action to the next state.
    private fun reduce(current: ReaderState, installment: Action.WaitForInstallment) = when (current) {
        is DatecsReader.State.HasGratuityValue -> if (current.transaction.id == installment.id) {
            // The trailing positional argument is passed as null. The other fields come from the
            // current state, and options and message come from the action.
            with(current) {
                DatecsReader.State.ShowingWaitingForInstallmentMessage(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    options = installment.options,
                    message = installment.message,
                    null
                )
            }
        } else {
            // A mismatched transaction id is treated the same as a wrong state.
            throwIfConnected(current, installment)
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * The installment option is taken only while waiting for installments for the same transaction
     * id.
     */
    private fun reduce(current: ReaderState, installment: Action.SelectInstallment) = when (current) {
        is DatecsReader.State.WaitingForInstallment -> if (current.transaction.id == installment.id) {
            DatecsReader.State.InstallmentSelected(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                option = installment.option
            )
        } else {
            throwIfConnected(current, installment)
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * The final amount replaces the stored transaction with the action's transaction, matched by
     * id. Coming from InstallmentSelected, the chosen option is not kept in HasFinalAmount.
     */
    private fun reduce(current: ReaderState, amount: Action.SetFinalAmount) = when (current) {
        is DatecsReader.State.HasGratuityValue -> if (current.transaction.id == amount.transaction.id) {
            DatecsReader.State.HasFinalAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = amount.transaction
            )
        } else {
            throwIfConnected(current, amount)
        }
        is DatecsReader.State.InstallmentSelected -> if (current.transaction.id == amount.transaction.id) {
            DatecsReader.State.HasFinalAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = amount.transaction
            )
        } else {
            throwIfConnected(current, amount)
        }
        else -> throwIfConnected(current, amount)
    }

    private fun reduce(current: ReaderState, transaction: Action.InitTransaction) = when (current) {
        is DatecsReader.State.HasDescriptors -> DatecsReader.State.TransactionFetchingCardState(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            descriptors = current.descriptors,
            context = transaction.context,
            command = transaction.command.toCroneCommand(sequence.nextValue())
        )
        else -> throwIfConnected(current, transaction)
    }

    /**
     * Auth is requested only after the reader confirmed this same transaction id.
     */
    private fun reduce(current: ReaderState, auth: Action.RequestAuth) = when (current) {
        is DatecsReader.State.TransactionConfirmedByReader -> {
            if (current.transaction.id == auth.id) {
                DatecsReader.State.TransactionAuthRequired(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = auth.config,
                    response = auth.response
                )
            } else {
                throwIfConnected(current, auth)
            }
        }
        else -> throwIfConnected(current, auth)
    }

    /**
     * Validation starts only from a reader-canceled transaction with a matching id, and always
     * with isTxStopped false.
     */
    private fun reduce(current: ReaderState, validation: Action.RequestValidation) = when (current) {
        is DatecsReader.State.TransactionCanceledByReader -> {
            if (current.transaction.id == validation.id) {
                DatecsReader.State.TransactionValidating(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = validation.config,
                    response = validation.response,
                    isDetachedFromReader = false
                )
            } else {
                throwIfConnected(current, validation)
            }
        }
        else -> throwIfConnected(current, validation)
    }

    /**
     * WakeUp outside Sleeping is a no-op rather than handed to throwIfConnected, so duplicate
     * wake-ups are absorbed. cnValue is carried into WakingUp.
     */
    private fun reduce(current: ReaderState, up: Action.WakeUp) = when (current) {
        is DatecsReader.State.Sleeping -> DatecsReader.State.WakingUp(
            cnValue = current.cnValue
        )
        else -> current
    }

    /**
     * AwaitingAwake keeps only the chain data, and cnValue from WakingUp is not carried forward.
     */
    private fun reduce(current: ReaderState, chain: Action.SendWakeupChain) = when (current) {
        is DatecsReader.State.WakingUp -> DatecsReader.State.AwaitingAwake(
            wakeUpChain = chain.data
        )
        else -> throwIfConnected(current, chain)
    }

    /**
     * Both source states decline with transactionConfig null, and no transaction id is compared.
     */
    private fun reduce(current: ReaderState, failed: Action.InitTransactionFailed) = when (current) {
        is DatecsReader.State.HasDescriptors -> DatecsReader.State.TransactionDeclined(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = null,
            reason = failed.reason
        )
        is DatecsReader.State.TransactionInitializationFailed -> DatecsReader.State.TransactionDeclined(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = null,
            reason = failed.reason
        )
        else -> throwIfConnected(current, failed)
    }

    /**
     * A batch for a different transaction id, or arriving in any other state, is ignored rather
     * than handed to throwIfConnected. A repeated or late batch therefore does not disturb the
     * current step.
     */
    private fun reduce(current: ReaderState, batch: Action.TransactionAuthorizerBatch) = when (current) {
        is DatecsReader.State.TransactionAuthCanceled -> if (current.transaction.id == batch.id) {
            DatecsReader.State.TransactionValidating(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = batch.transactionConfig,
                response = listOf(current.event.rawData()),
                isDetachedFromReader = false
            )
        } else current
        is DatecsReader.State.TransactionAuthRequired -> if (current.transaction.id == batch.id) {
            // A new batch starts with empty events and results, and takes its commands and
            // payloads from the action.
            DatecsReader.State.TransactionAuthBatch(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = batch.transactionConfig,
                commands = batch.commands,
                events = emptyList(),
                results = emptyList(),
                approvedPayload = batch.approvedPayload,
                declinedPayload = batch.declinedPayload
            )
        } else current
        is DatecsReader.State.TransactionAuthFastContactlessRequestSent -> if (current.transaction.id == batch.id) {
            DatecsReader.State.TransactionAuthBatch(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = batch.transactionConfig,
                commands = batch.commands,
                events = emptyList(),
                results = emptyList(),
                approvedPayload = batch.approvedPayload,
                declinedPayload = batch.declinedPayload
            )
        } else current
        else -> current
    }

    /**
     * No transaction id check here. The command is stored beside the unchanged commands, results
     * and events, so a Batch and a Standby state wait the same way.
     */
    private fun reduce(current: ReaderState, command: Action.TransactionAuthorizerRunCommand) = when (current) {
        is DatecsReader.State.TransactionAuthBatch -> DatecsReader.State.TransactionAuthBatchWaiting(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results,
            events = current.events,
            command = command.command,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload
        )
        is DatecsReader.State.TransactionAuthBatchStandby -> DatecsReader.State.TransactionAuthBatchWaiting(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results,
            events = current.events,
            command = command.command,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload
        )
        else -> throwIfConnected(current, command)
    }

    /**
     * A failure for another transaction id, or while not in a TransactionAuthorizerState, leaves
     * the state unchanged. The branches are ordered: a detached reader wins over isTxStopped, and
     * isTxStopped wins over sendAbort.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFailed) = when (current) {
        is TransactionAuthorizerState -> if (current.transaction.id == failed.id) {
            when (current) {
                is DatecsReader.State.TransactionAuthFastContactlessRequestSent -> {
                    when {
                        current.isDetachedFromReader -> {
                            DatecsReader.State.TransactionFailedDetachedFromReader(
                                info = current.info,
                                stats = current.stats,
                                configuration = current.configuration,
                                transaction = current.transaction,
                                transactionConfig = current.transactionConfig,
                                reason = failed.reason
                            )
                        }
                        current.isTxStopped -> {
                            DatecsReader.State.TransactionDeclined(
                                info = current.info,
                                stats = current.stats,
                                configuration = current.configuration,
                                transaction = current.transaction,
                                transactionConfig = current.transactionConfig,
                                reason = failed.reason
                            )
                        }
                        // With sendAbort, the canceling state keeps transactionConfig and sets
                        // isTxStopped to false. Without it, isTxStopped is true and
                        // transactionConfig is dropped to null.
                        failed.sendAbort -> {
                            DatecsReader.State.TransactionCanceling(
                                info = current.info,
                                stats = current.stats,
                                configuration = current.configuration,
                                transaction = current.transaction,
                                reason = failed.reason,
                                showFailureMessage = false,
                                completeEvent = null,
                                transactionConfig = current.transactionConfig,
                            )
                        }
                        else -> {
                            DatecsReader.State.TransactionCanceling(
                                info = current.info,
                                stats = current.stats,
                                configuration = current.configuration,
                                transaction = current.transaction,
                                reason = failed.reason,
                                showFailureMessage = true,
                                completeEvent = null,
                                transactionConfig = null
                            )
                        }
                    }
                }
                is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> {
                    if (current.isDetachedFromReader) {
                        DatecsReader.State.TransactionFailedDetachedFromReader(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            transactionConfig = current.transactionConfig,
                            reason = failed.reason
                        )
                    } else {
                        DatecsReader.State.TransactionDeclined(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            transactionConfig = current.transactionConfig,
                            reason = failed.reason
                        )
                    }
                }
                is DatecsReader.State.TransactionAuthFastContactlessApproved -> if (current.isDetachedFromReader) {
                    DatecsReader.State.TransactionFailedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                } else {
                    DatecsReader.State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                }
                is DatecsReader.State.TransactionAuthRequired -> if (current.isTxStopped) {
                    DatecsReader.State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                } else DatecsReader.State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = failed.reason,
                    showFailureMessage = true,
                    completeEvent = null
                )
                is DatecsReader.State.TransactionAuthCanceled -> DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason
                )
                else -> DatecsReader.State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = failed.reason,
                    showFailureMessage = true,
                    completeEvent = null
                )
            }
        } else current
        else -> current
    }

    /**
     * Every matching authorizer state ends declined. The exception is the three fast contactless
     * states flagged isDetachedFromReader, which end as failed detached from the reader.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFastContactlessFailed) = when (current) {
        is TransactionAuthorizerState -> if (current.transaction.id == failed.id) {
            when (current) {
                is DatecsReader.State.TransactionAuthFastContactlessDeclined -> if (current.isDetachedFromReader) {
                    DatecsReader.State.TransactionFailedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                } else {
                    DatecsReader.State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                }
                is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> if (current.isDetachedFromReader) {
                    DatecsReader.State.TransactionFailedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                } else {
                    DatecsReader.State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                }
                is DatecsReader.State.TransactionAuthFastContactlessApproved -> if (current.isDetachedFromReader) {
                    DatecsReader.State.TransactionFailedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                } else {
                    DatecsReader.State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                }
                else -> DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason
                )
            }
        } else current
        else -> current
    }

    /**
     * OnlinePinEntrance and an already finished batch stay as they are, so a repeated done action
     * is harmless. TransactionAuthBatchWaiting is not listed and goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, done: Action.TransactionAuthorizerBatchDone) = when (current) {
        is DatecsReader.State.TransactionAuthBatch -> DatecsReader.State.TransactionAuthBatchDone(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig
        )
        is DatecsReader.State.TransactionAuthBatchStandby -> DatecsReader.State.TransactionAuthBatchDone(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig
        )
        is DatecsReader.State.OnlinePinEntrance -> current
        is DatecsReader.State.TransactionAuthBatchDone -> current
        else -> throwIfConnected(current, done)
    }

    /**
     * A fast contactless request is taken only from TransactionAuthRequired with a matching id,
     * and it keeps that state's isTxStopped. Anything else is ignored.
     */
    private fun reduce(current: ReaderState, request: Action.TransactionAuthorizerFastContactLessRequest) = when (current) {
        is DatecsReader.State.TransactionAuthRequired -> if (current.transaction.id == request.id) {
            DatecsReader.State.TransactionAuthFastContactlessRequestSent(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                isTxStopped = current.isTxStopped
            )
        } else current
        else -> current
    }

    /**
     * Only a FastContactlessCommandFailed state with a matching id moves on. The reason comes from
     * the action's failureReason.
     */
    private fun reduce(current: ReaderState, abort: Action.TransactionAuthorizerFastContactlessAbort) = when (current) {
        is TransactionAuthorizerState.FastContactlessCommandFailed -> if (current.transaction.id == abort.id) {
            DatecsReader.State.TransactionFailedDetachedFromReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                reason = abort.failureReason
            )
        } else current
        else -> current
    }

    /**
     * The approved payload comes from the action, not from the state being left.
     */
    private fun reduce(current: ReaderState, reader: Action.TransactionAuthorizerFcCompletedDetachedFromReader) = when (current) {
        is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed -> if (current.transaction.id == reader.id) {
            DatecsReader.State.TransactionCompletedDetachedFromReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = reader.approvedPayload
            )
        } else current
        else -> current
    }

    /**
     * The on-hold state always starts with isDetachedFromReader false. A repeat while already on
     * hold, or during OnlinePinEntrance, keeps the current state.
     */
    private fun reduce(current: ReaderState, hold: Action.TransactionAuthorizerFastContactlessApproveOnHold) = when (current) {
        is DatecsReader.State.TransactionAuthBatch -> DatecsReader.State.TransactionAuthFastContactlessApproveOnHold(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            approvedPayload = hold.approvedPayload,
            isDetachedFromReader = false
        )
        is DatecsReader.State.TransactionAuthBatchStandby -> DatecsReader.State.TransactionAuthFastContactlessApproveOnHold(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            approvedPayload = hold.approvedPayload,
            isDetachedFromReader = false
        )
        is DatecsReader.State.OnlinePinEntrance -> current
        is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> current
        else -> throwIfConnected(current, hold)
    }

    /**
     * This mirrors the approve-on-hold reducer, but it carries the declined payload instead of the
     * approved one.
     */
    private fun reduce(current: ReaderState, hold: Action.TransactionAuthorizerFastContactlessDeclinedOnHold) = when (current) {
        is DatecsReader.State.TransactionAuthBatch -> DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            declinedPayload = hold.declinedPayload,
            isDetachedFromReader = false
        )
        is DatecsReader.State.TransactionAuthBatchStandby -> DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            declinedPayload = hold.declinedPayload,
            isDetachedFromReader = false
        )
        is DatecsReader.State.OnlinePinEntrance -> current
        is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> current
        else -> throwIfConnected(current, hold)
    }

    /**
     * A restart only applies to a fast-contactless decline of the same transaction. A detached
     * transaction fails with the action's failureReason. Otherwise the reader returns to
     * HasFinalAmount with the action's transaction, so a restart can replace the transaction
     * object.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerFastContactlessRestart): ReaderState =
        when (current) {
            is State.TransactionAuthFastContactlessDeclined -> {
                if (current.transaction.id == action.transaction.id) {
                    if (current.isDetachedFromReader) {
                        State.TransactionFailedDetachedFromReader(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.failureReason
                        )
                    } else {
                        // This builds HasFinalAmount from action.transaction, not
                        // current.transaction, and the current transactionConfig is not carried
                        // over.
                        State.HasFinalAmount(
                            current.info,
                            current.stats,
                            current.configuration,
                            action.transaction
                        )
                    }
                } else current
            }
            else -> current
        }

    /**
     * Validation succeeds only from TransactionValidating for the same id. The action's payload is
     * stored and the detached flag is kept, so a later approval can still see it.
     */
    private fun reduce(current: ReaderState, action: Action.SetTransactionValidated): ReaderState =
        when (current) {
            is State.TransactionValidating -> {
                if (current.transaction.id == action.id) {
                    State.TransactionValidated(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.payload,
                        current.isDetachedFromReader
                    )
                } else current
            }
            else -> current
        }

    /**
     * Follows the same rule as the fast-contactless restart: a detached transaction fails, and an
     * attached one goes back to HasFinalAmount with the action's transaction.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionValidationRestart): ReaderState =
        when (current) {
            is State.TransactionValidating -> {
                if (current.transaction.id == action.transaction.id) {
                    if (current.isDetachedFromReader) {
                        State.TransactionFailedDetachedFromReader(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.failureReason
                        )
                    } else {
                        State.HasFinalAmount(
                            current.info,
                            current.stats,
                            current.configuration,
                            action.transaction
                        )
                    }
                } else current
            }
            else -> current
        }

    /**
     * No transaction id is checked here, so a signature request applies to whichever validated or
     * fast-contactless-approved transaction is current. Any other state goes to throwIfConnected
     * instead of being silently ignored.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionRequireSignature): ReaderState =
        when (current) {
            is State.TransactionValidated -> {
                State.SignatureCollecting(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    action.merchantInfo,
                    action.payload,
                    action.message
                )
            }
            is State.TransactionAuthFastContactlessApproved -> {
                State.SignatureCollecting(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    action.merchantInfo,
                    action.payload,
                    action.message
                )
            }
            else -> throwIfConnected(current, action)
        }

    private fun reduce(current: ReaderState, action: Action.TransactionSignatureCollected): ReaderState =
        when (current) {
            is State.SignatureCollecting -> {
                if (current.transaction.id == action.id) {
                    // A collected signature always marks the transaction as attached to the
                    // reader, whatever the earlier state held.
                    State.SignatureCollected(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.merchantInfo,
                        current.payload,
                        action.signature,
                        isDetachedFromReader = false
                    )
                } else current
            }
            else -> current
        }

    /**
     * This matches the TransactionSignatureCollectorState type, not one concrete state, so every
     * signature-collector state with a matching id moves to TransactionDeclined.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionSignatureFailed): ReaderState =
        when (current) {
            is TransactionSignatureCollectorState -> {
                if (current.transaction.id == action.id) {
                    State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.reason
                    )
                } else current
            }
            else -> current
        }

    /**
     * A detached transaction ends in TransactionFailedDetachedFromReader and is not declined. Both
     * branches keep the action's reason.
     */
    private fun reduce(current: ReaderState, action: Action.SetValidationFailed): ReaderState =
        when (current) {
            is State.TransactionValidating -> {
                if (current.transaction.id == action.id) {
                    if (current.isDetachedFromReader) {
                        State.TransactionFailedDetachedFromReader(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.reason
                        )
                    } else {
                        State.TransactionDeclined(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.reason
                        )
                    }
                } else current
            }
            else -> current
        }

    /**
     * A card status check starts only after the approved message has been shown for the same
     * transaction. Any other state ignores it.
     */
    private fun reduce(current: ReaderState, action: Action.GetCardStatus): ReaderState =
            when (current) {
                is State.ApprovedMessageShown -> {
                    if (current.transaction.id == action.transactionId) {
                        State.WaitingCardStatus(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload
                        )
                    } else current
                }
                else -> current
            }

    /**
     * This matches the RemoveCardState.CardStatus type, so every state of that type with a
     * matching id can lead to the remove-card prompt.
     */
    private fun reduce(current: ReaderState, action: Action.ShowRemoveCardMessage): ReaderState =
            when (current) {
                is RemoveCardState.CardStatus -> {
                    if (current.transaction.id == action.command.transactionId) {
                        State.ShowingRemoveCardMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                                action.command
                        )
                    } else current
                }
                else -> current
            }

    /**
     * The card can be marked removed from three states: card present, approved message shown, or
     * remove-card message shown. This lets removal skip the status check and the remove-card
     * prompt.
     */
    private fun reduce(current: ReaderState, action: Action.RemoveCard): ReaderState =
            when (current) {
                is State.CardPresentStatus -> {
                    if (current.transaction.id == action.transactionId) {
                        State.CardIsRemoved(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload
                        )
                    } else current
                }
                is State.ApprovedMessageShown -> {
                    if (current.transaction.id == action.transactionId) {
                        State.CardIsRemoved(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload
                        )
                    } else current
                }
                is State.RemoveCardMessageShown -> {
                    if (current.transaction.id == action.transactionId) {
                        State.CardIsRemoved(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload
                        )
                    } else current
                }
                else -> current
            }

    /**
     * The fast-contactless flag is copied from the approved state so the message step keeps it.
     */
    private fun reduce(current: ReaderState, action: Action.ShowApprovedMessage): ReaderState =
        when (current) {
            is State.TransactionApproved -> {
                if (current.transaction.id == action.transactionId) {
                    State.DisplayApprovedMessage(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload,
                        action.message,
                        isFastContactlessTx = current.isFastContactlessTx
                    )
                } else current
            }
            else -> current
        }

    /**
     * Both the showing state and any TransactionReaderStates.Approved state lead to
     * ApprovedMessageShown, so the approved message can be marked shown without passing through
     * ShowingApprovedMessage.
     */
    private fun reduce(current: ReaderState, action: Action.SetApprovedMessageShown): ReaderState =
        when (current) {
            is State.ShowingApprovedMessage -> {
                if (current.transaction.id == action.transactionId) {
                    State.ApprovedMessageShown(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload
                    )
                } else current
            }
            is TransactionReaderStates.Approved -> {
                if (current.transaction.id == action.transactionId) {
                    State.ApprovedMessageShown(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload
                    )
                } else current
            }
            else -> current
        }

    /**
     * When showFailureMessage is false, the reader skips ShowingPaymentCanceledMessage, goes
     * straight to PaymentCanceledMessageShown, and the action's message is not used. Neither
     * target state takes transactionConfig.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.ShowPaymentCanceledMessage
    ): ReaderState =
        when(current) {
            is State.TransactionDeclined -> {
                if (current.transaction.id == action.transactionId) {
                    if (current.showFailureMessage) {
                        State.ShowingPaymentCanceledMessage(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.reason,
                            action.message,
                        )
                    } else {
                        State.PaymentCanceledMessageShown(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.reason
                        )
                    }
                } else current
            }
            else -> current
        }

    /**
     * A thank-you message is shown only after the card is removed for the same transaction.
     */
    private fun reduce(current: ReaderState, action: Action.ShowThankYouMessage): ReaderState =
            when (current) {
                is State.CardIsRemoved -> {
                    if (current.transaction.id == action.transactionId) {
                        State.ShowingThankYouMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                                action.message
                        )
                    } else current
                }
                else -> current
            }

    /**
     * An approval arriving in any state other than these three goes to throwIfConnected, like a
     * signature request, instead of returning the current state.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionApproved): ReaderState =
        when (current) {
            is State.TransactionValidated -> {
                if (current.transaction.id == action.id) {
                    State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.payload,
                        current.isDetachedFromReader
                    )
                } else current
            }
            is State.SignatureCollected -> {
                if (current.transaction.id == action.id) {
                    State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.payload,
                        current.isDetachedFromReader
                    )
                } else current
            }
            is State.TransactionAuthFastContactlessApproved -> {
                // Only this branch sets isFastContactlessTx to true. The other two branches leave
                // it at the constructor default, and ShowApprovedMessage later copies the flag
                // into DisplayApprovedMessage.
                if (current.transaction.id == action.id) {
                    State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.payload,
                        current.isDetachedFromReader,
                        isFastContactlessTx = true
                    )
                } else current
            }
            else -> throwIfConnected(current, action)
        }

    /**
     * Cancelling only touches transaction states whose transaction id matches the action. Any
     * other state, or a cancel for another transaction, returns the current state unchanged, so a
     * late cancel for a finished payment is ignored.
     */
    private fun reduce(current: ReaderState, transaction: Action.CancelTransaction): ReaderState =
        if (current !is TransactionReaderStates) current
        else when {
            current.transaction.id != transaction.transactionId -> current
            // Only this branch passes the action's showFailureMessage through. The other declines
            // either force true or leave the default.
            current is DatecsReader.State.TransactionStarted -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                reason = transaction.reason,
                showFailureMessage = transaction.showFailureMessage,
            )
            // This state is rebuilt with the same type, only recording the cancel reason. The
            // decline follows later from the state that comes after it.
            current is DatecsReader.State.ShowingWaitingForInstallmentMessage -> DatecsReader.State.ShowingWaitingForInstallmentMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.options,
                current.message,
                transaction.reason,
            )
            current is DatecsReader.State.WaitingForInstallment -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                reason = transaction.reason
            )
            current is DatecsReader.State.FetchDescriptorsBatch -> DatecsReader.State.FetchDescriptorsCanceled(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                transaction.reason
            )
            current is DatecsReader.State.HasDescriptors -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                reason = transaction.reason,
                showFailureMessage = true
            )
            //gratuity cancellation
            current is DatecsReader.State.WaitingForGratuity -> DatecsReader.State.CancelGratuityRequested(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                reason = transaction.reason
            )
            // As with the installment message, the error message stays on screen and only the
            // cancel reason is recorded.
            current is DatecsReader.State.ShowingGratuityErrorMessage -> DatecsReader.State.ShowingGratuityErrorMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                current.error,
                current.message,
                transaction.reason,
            )
            current is DatecsReader.State.GratuityErrorMessageShown -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                reason = transaction.reason,
                showFailureMessage = true,
            )

            // Fetching the card state and initializing also keep their state type and just carry
            // the reason, so the running command is allowed to finish.
            current is DatecsReader.State.TransactionFetchingCardState -> DatecsReader.State.TransactionFetchingCardState(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.descriptors, current.context, current.command,
                transaction.reason,
            )
            current is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.descriptors, current.context, current.command,
                transaction.reason,
            )
            // From an initialized transaction, or while a reader message is shown, the reader
            // itself has to cancel. The last argument starts as false.
            current is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                transaction.reason,
                false,
            )
            current is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                transaction.reason,
                false,
            )

            // App-side PIN cancellation keeps the digits, descriptors and context, but the cancel
            // reason is not passed into the new state.
            current is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntranceCanceledByApp(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.digits,
                current.descriptors,
                current.context,
            )
            current is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.OnlinePinEntranceCanceledByApp(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.digits,
                current.transactionConfig,
            )
            current is DatecsReader.State.SignatureCollecting -> DatecsReader.State.SignatureCanceled(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.merchantInfo,
                current.payload,
            )
            current is DatecsReader.State.GratuityTypeNotSupported -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                reason = transaction.reason,
                showFailureMessage = true,
            )

            else -> current
        }

    /**
     * Only a Configured reader, or one coming back from WaitingForAmount, switches to ready.
     */
    private fun reduce(current: ReaderState, ready: Action.SetReady) =
        when {
            current is DatecsReader.State.Configured -> {
                DatecsReader.State.SwitchingToReady(
                    current.info,
                    current.stats,
                    current.configuration,
                    ready.message
                )
            }
            current is DatecsReader.State.WaitingForAmount -> DatecsReader.State.SwitchingToReady(
                current.info,
                current.stats,
                current.configuration,
                ready.message
            )
            // A second request while a switch is already underway keeps the pending switch instead
            // of going to throwIfConnected.
            current is DatecsReader.State.SwitchingToReady || current is DatecsReader.State.SwitchingToWaitingForAmount -> current
            else -> throwIfConnected(current, ready)
        }

    private fun reduce(current: ReaderState, amount: Action.SetWaitingForAmount) =
        when {
            current is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToWaitingForAmount(
                current.info,
                current.stats,
                current.configuration,
                amount.message
            )
            current is DatecsReader.State.Ready -> DatecsReader.State.SwitchingToWaitingForAmount(
                current.info,
                current.stats,
                current.configuration,
                amount.message
            )
            current is DatecsReader.State.SwitchingToReady || current is DatecsReader.State.SwitchingToWaitingForAmount -> current
            else -> throwIfConnected(current, amount)
        }

    private fun reduce(current: ReaderState, transaction: Action.StopTransaction): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionCompleted -> DatecsReader.State.FetchingBatteryStats(
                current.info,
                current.configuration,
                current.stats,
            )
            else -> throwIfConnected(current, transaction)
        }

    private fun reduce(current: ReaderState, transaction: Action.CompleteTransaction): ReaderState =
        when {
            // Each branch needs a matching transaction id. Without one, the state is returned
            // unchanged rather than rejected.
            current is DatecsReader.State.ThankYouMessageShown && current.transaction.id == transaction.transactionId -> DatecsReader.State.TransactionCompleted(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
            )
            current is DatecsReader.State.PaymentCanceledMessageShown && current.transaction.id == transaction.transactionId -> DatecsReader.State.TransactionCompleted(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
            )
            // An approved transaction can only be completed here when it is detached from the
            // reader. Otherwise this action is an error and UnexpectedActionForState is thrown.
            current is DatecsReader.State.TransactionApproved && current.transaction.id == transaction.transactionId -> {
                if (current.isDetachedFromReader) DatecsReader.State.TransactionCompletedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload,
                ) else throw UnexpectedActionForState(current, transaction)
            }
            else -> current
        }

    private fun reduce(current: ReaderState, updating: Action.SetUpdating) =
        when (current) {
            is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToUpdating(
                current.info,
                current.stats,
                current.configuration,
                updating.message
            )
            else -> throwIfConnected(current, updating)
        }

    /**
     * Progress is applied only while the update status is still Preparing. It then becomes
     * InProgress with an empty list plus the action's commands and context, so a repeated action
     * cannot reset a running update.
     */
    private fun reduce(current: ReaderState, progress: Action.UpdateSetInProgress) =
        when (current) {
            // Progress arriving when no update is running is ignored.
            !is ReaderState.Updating -> current
            is DatecsReader.State.UpdateStarted ->
                if (current.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                    current.stats.copy(updateStatus = DatecsSoftwareUpdater.Status.InProgress(
                        emptyList(),
                        progress.commands,
                        progress.context))
                        .let { DatecsReader.State.UpdateStarted(current.info, it, current.configuration) }
                } else current
            else -> throwIfConnected(current, progress)
        }

    private fun reduce(current: ReaderState, failed: Action.UpdateSetFailed) =
        when (current) {
            // Update actions received outside the updating family of states are ignored instead of
            // thrown.
            !is ReaderState.Updating -> current
            is DatecsReader.State.UpdateStarted -> DatecsReader.State.UpdateFailed(
                current.info,
                current.stats,
                current.configuration,
                failed.error
            )
            is UpdateReaderStates -> current
            else -> throwIfConnected(current, failed)
        }

    private fun reduce(current: ReaderState, restart: Action.UpdateRestart) =
        when {
            // While Preparing, restart rebuilds UpdateStarted from the same values. In any other
            // status, the started update is left as it is.
            current is DatecsReader.State.UpdateStarted -> if (current.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) DatecsReader.State.UpdateStarted(
                current.info,
                current.stats,
                current.configuration
            ) else current
            // Retrying after a failure starts again from UpdateStarted and keeps the stats and
            // configuration the failed state held.
            current is DatecsReader.State.UpdateFailed -> DatecsReader.State.UpdateStarted(
                current.info,
                current.stats,
                current.configuration
            )
            else -> current
        }

    private fun reduce(current: ReaderState, batch: Action.UpdateSetBatch) =
        when {
            current !is ReaderState.Updating -> current
            current is DatecsReader.State.UpdateStarted -> DatecsReader.State.UpdateBatch(
                current.info,
                current.stats,
                current.configuration
            )
            else -> throwIfConnected(current, batch)
        }

    private fun reduce(current: ReaderState, command: Action.UpdateRunCommand) =
        when {
            current !is ReaderState.Updating -> current
            // Commands run only from UpdateBatch. The same state also accepts UpdateSetRebooting,
            // so each batch either runs a command or reboots.
            current is DatecsReader.State.UpdateBatch -> DatecsReader.State.UpdateBatching(
                current.info,
                current.stats,
                current.configuration,
                command.command
            )
            else -> throwIfConnected(current, command)
        }

    private fun reduce(current: ReaderState, rebooting: Action.UpdateSetRebooting) =
        when {
            current !is ReaderState.Updating -> current
            current is DatecsReader.State.UpdateBatch -> DatecsReader.State.UpdateRebooting(
                current.info,
                current.stats,
                current.configuration,
                rebooting.command
            )
            else -> throwIfConnected(current, rebooting)
        }

    private fun reduce(current: ReaderState, reconnect: Action.UpdateReconnect) =
        when {
            current !is ReaderState.Updating -> current
            // Reconnecting is only valid once the update is being applied.
            current is DatecsReader.State.UpdateApplying -> DatecsReader.State.UpdateReconnecting(
                current.info,
                current.stats,
                current.configuration
            )
            else -> throwIfConnected(current, reconnect)
        }

    /**
     * If the reboot wait times out, any rebooting state drops to Disconnecting. The reader must
     * then connect again from scratch.
     */
    private fun reduce(current: ReaderState, timeout: Action.UpdateRebootTimeout) =
        when (current) {
            is UpdateReaderStates.Rebooting -> DatecsReader.State.Disconnecting
            else -> current
        }

    /**
     * The transaction is replaced by the one in the action, and the descriptors and context of the
     * reader message are kept.
     */
    private fun reduce(current: ReaderState, transaction: Action.UpdateTransaction) =
        when (current) {
            is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionInitialized(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction,
                current.descriptors, current.context)
            else -> current
        }

    /**
     * Every action passes through one reduce inside _state.update, and each step is logged with
     * its old state, new state and action.
     */
    private fun action(action: Action): Boolean =
        _state.update {
            reduce(it, action).also { state -> logger.d("State: $it -> $state Action: $action") }
        }

    private fun addTransportObserver() = post(Action.DisconnectTransport)

  private fun connectToTransport(isUpdatingReader: Boolean) {
    logger.d("Connecting to transport")
    updateTransportState()
    scope.launch {
      val info: ReaderInfo = readerTransportRepository.waitUntilConnection(bluetoothAddress, name, ReaderModel.DatecsV2)
      // The listeners below look up the transport by serialNumber, so it must be set before they
      // start.
      serialNumber = info.serialNumber
      logger.d("Serial number is fetched from reader: $serialNumber")
      listenPower()
      listenEvents()
      listenDisconnection()
    }
  }

  // Blocks until all running work is cancelled and the transport is closed, then starts a fresh scope.
  private fun disconnectFromTransport() {
    runBlocking {
      // Cancelling the scope's job stops the power, event and disconnection listeners before the
      // transport is closed, so none of them posts an action after the disconnect.
      scope.coroutineContext.job.cancelAndJoin()
      readerTransportRepository.disconnect(serialNumber, bluetoothAddress)
      activeTransportType.value = null
      post(Action.DisconnectTransport)
      // A cancelled job cannot launch new coroutines, so the next connectToTransport needs this
      // fresh scope.
      scope = CoroutineScope(ioDispatcher + Job())
    }
  }

  private fun doSend(command: ReaderCommand) {
    // Each command sent takes the next sequence value; a dropped command takes none.
    sendCommandToTransport(command.toCroneCommand(sequence.nextValue()))
  }

  @Throws(IOException::class)
  private inline fun <reified T : ReaderState> doSendIfInState(current: ReaderState?, command: ReaderCommand) {
    // The state type is checked at runtime through the reified T. On a mismatch the command is
    // only logged, and nothing is thrown or queued.
    if (current is T) {
      doSend(command)
    } else {
      logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
    }
  }

  private fun ReaderState.isConnected(): Boolean {
    // Sleep, wake, connect and disconnect states, and being only attached to the transport, all
    // count as not connected.
    return this !is DatecsReader.State.Disconnecting && this !is DatecsReader.State.Disconnected && this !is DatecsReader.State.AttachedToTransport && this !is DatecsReader.State.FallingInSleep && this !is DatecsReader.State.Connecting && this !is DatecsReader.State.Sleeping && this !is DatecsReader.State.DeepSleep && this !is DatecsReader.State.AwaitingAwake
  }

  private fun isResettingAfterDisplayTextFailureEnabled(): Boolean {
    // With no user config or no beta features, the reset stays off.
    return userConfig?.userInfo?.betaFeatures?.contains(FEATURE_RESET) ?: false
  }

  private fun listenDisconnection(): Job {
    return scope.launch {
      readerTransportRepository.waitUntilDisconnection(serialNumber)
      logger.d("Reader is disconnected")
      post(Action.Disconnect)
    }
  }

  private fun listenEvents() {
    readerTransportRepository.events(serialNumber)?.run {
      // Each event is posted while holding readerCommandsMutex, so its handling never overlaps
      // other work that takes the same lock. If events returns null, no listener is started.
      consumeAsFlow().onEach { command -> readerCommandsMutex.withLock { post(Action.Response(null, command)) } }.launchIn(scope)
    }
  }

  private fun listenPower() {
    // distinctUntilChanged drops repeated power values, so Connected or AwaitingRx is posted once
    // per change, not once per report.
    readerTransportRepository.readerPowerOnState(serialNumber).filterNotNull().distinctUntilChanged().onEach { powerOn ->
      if (powerOn) {
        post(Action.Connected)
      } else {
        // Power off is passed on as AwaitingRx with an empty payload.
        post(Action.AwaitingRx(byteArrayOf()))
      }
    }.launchIn(scope)
  }

  private fun onCaptureGratuity(current: ReaderState, response: CroneCommand): ReaderState {
    return when (current) {
      is DatecsReader.State.WaitingForGratuity -> {
        // The gratuity amount is read only on status 0; any other status reports 0.
        val amount = if (response.status == 0) response.toGratuityAmount() else 0L
        // Status 0, 9 and 18 map to Ok, Timeout and Canceled; every other code becomes
        // GeneralError.
        val status = when (response.status) {
          0 -> GratuityStatus.Ok
          9 -> GratuityStatus.Timeout
          18 -> GratuityStatus.Canceled
          else -> GratuityStatus.GeneralError
        }
        DatecsReader.State.GratuityProvided(current.info, current.stats, current.configuration, current.transaction, current.requestType, current.maxPercentage, current.allowCents, amount, status)
      }
      is DatecsReader.State.CancelingGratuity -> {
        // A gratuity response that arrives while cancelling ends the transaction as declined with
        // the stored cancel reason.
        DatecsReader.State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, current.reason)
      }
      else -> {
        // A gratuity response in any other state leaves the state unchanged.
        current
      }
    }
  }

  /**
   * Only the card presence stat changes; the rest of the state is carried over as is. States not
   * listed are returned unchanged.
   */
  private fun onCardPresented(current: ReaderState, state: CardPresenceState): ReaderState {
    return when (current) {
      is DatecsReader.State.Ready -> DatecsReader.State.Ready(current.info, current.stats.copy(state), current.configuration)
      is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(current.info, current.stats.copy(state), current.configuration)
      is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
        current.info,
        current.stats.copy(state),
        current.configuration,
        current.transaction,
        current.descriptors,
        current.context,
        current.command,
        current.scheduledFailure
      )
      is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionInitialized(
        current.info,
        current.stats.copy(state),
        current.configuration,
        current.transaction,
        current.descriptors,
        current.context
      )
      is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
        current.info,
        current.stats.copy(state),
        current.configuration,
        current.transaction,
        current.message,
        current.descriptors,
        current.context
      )
      else -> current
    }
  }

  /**
   * Marks the card as not presented in the listed states and returns every other state unchanged.
   */
  private fun onCardRemoved(current: ReaderState, response: CroneCommand): ReaderState {
    return when (current) {
      is DatecsReader.State.CardPresentStatus -> DatecsReader.State.CardPresentStatus(
        current.info,
        current.stats.copy(NotPresented),
        current.configuration,
        current.transaction,
        current.transactionConfig,
        current.payload
      )
      is DatecsReader.State.Ready -> DatecsReader.State.Ready(current.info, current.stats.copy(NotPresented), current.configuration)
      is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(current.info, current.stats.copy(NotPresented), current.configuration)
      is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
        current.info,
        current.stats.copy(NotPresented),
        current.configuration,
        current.transaction,
        current.descriptors,
        current.context,
        current.command,
        current.scheduledFailure
      )
      is DatecsReader.State.ShowingRemoveCardMessage -> DatecsReader.State.ShowingRemoveCardMessage(
        current.info,
        current.stats.copy(NotPresented),
        current.configuration,
        current.transaction,
        current.transactionConfig,
        current.payload,
        current.command
      )
      is DatecsReader.State.RemoveCardMessageShown -> DatecsReader.State.RemoveCardMessageShown(
        current.info,
        current.stats.copy(NotPresented),
        current.configuration,
        current.transaction,
        current.transactionConfig,
        current.payload
      )
      is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
        current.info,
        current.stats.copy(NotPresented),
        current.configuration,
        current.transaction,
        current.message,
        current.descriptors,
        current.context
      )
      is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntrance(
        current.info,
        current.stats.copy(NotPresented),
        current.configuration,
        current.transaction,
        current.digits,
        current.descriptors,
        current.context
      )
      else -> current
    }
  }

    private fun onCardStatus(current: ReaderState, response: CroneCommand) =
        if (response.status == 0 && response.size == 1) {
            /**
             * Byte value 1 means a card is inserted. Every other value counts as not presented.
             */
            val new = if (response[0].toInt() == 1) CardPresenceState.CardInserted else CardPresenceState.NotPresented

            when (current) {
                is DatecsReader.State.WaitingCardStatus -> DatecsReader.State.CardPresentStatus(
                    info = current.info,
                    stats = current.stats.copy(cardPresenceState = new),
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload
                )

                is DatecsReader.State.FetchingCardPresenceStats -> DatecsReader.State.Configured(
                    info = current.info,
                    stats = current.stats.copy(cardPresenceState = new),
                    configuration = current.configuration
                )

                is DatecsReader.State.TransactionFetchingCardState -> DatecsReader.State.TransactionInitializing(
                    info = current.info,
                    stats = current.stats.copy(cardPresenceState = new),
                    configuration = current.configuration,
                    transaction = current.transaction,
                    descriptors = current.descriptors,
                    context = current.context,
                    command = current.command,
                    scheduledFailure = current.scheduledFailure,
                )

                is DatecsReader.State.Disconnecting -> current

                else -> throw UnexpectedResponseForState(current, response)
            }
        } else {
            DatecsReader.State.Disconnecting
        }

    /**
     * Only Ready and WaitingForAmount record charging changes. In every other state the update is
     * dropped, not deferred.
     */
    private fun onChargeStateChanged(current: ReaderState, isCharging: Boolean) = when (current) {
        is DatecsReader.State.Ready -> DatecsReader.State.Ready(
            current.info,
            current.stats.copy(isCharging),
            current.configuration
        )

        is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
            current.info,
            current.stats.copy(isCharging),
            current.configuration
        )

        else -> current
    }

    /**
     * Pairing runs PairingStarted, ConfirmShared, NonceShared, DisplayingCheckValue,
     * CheckValueConfirmed, then PairingFinished. A nonzero status at any step gives PairingFailed,
     * and responses out of order are ignored.
     */
    private fun onCompletePairing(current: ReaderState, command: CroneCommand) = when (current) {
        is DatecsReader.State.DisplayingCheckValue -> when (command.status.toInt()) {
            // Status 0, 9 and 18 each have their own outcome. Every other status fails pairing.
            0 -> DatecsReader.State.CheckValueConfirmed
            9 -> DatecsReader.State.CheckValueTimeout
            18 -> DatecsReader.State.CheckValueRejected
            else -> DatecsReader.State.PairingFailed
        }

        else -> current
    }

    private fun onConfigurationResponse(
        current: DatecsReader.State.ConfigurationBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = when {
        // A result is appended only when the response's sequence matches the command in flight.
        // Stale or unsolicited responses are dropped, so results stay in step with commands.
        command == null || command.sequence != response.sequence -> current
        else -> DatecsReader.State.ConfigurationBatch(
            current.info,
            current.configurationContext,
            current.commands,
            current.results + response.rawData(),
            current.context
        )
    }

    private fun onConfirmShared(current: ReaderState, command: CroneCommand) = when (current) {
        is DatecsReader.State.PairingStarted -> when (command.status) {
            0 -> {
                // Copies the whole payload into a new array of exactly command.size bytes.
                val bytes = ByteArray(command.size)
                command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte }
                DatecsReader.State.ConfirmShared(bytes)
            }
            else -> DatecsReader.State.PairingFailed
        }

        else -> current
    }

    /**
     * A failed CVM notification keeps the current state instead of disconnecting, unlike
     * onOnlineAuthRequired.
     */
    private fun onDeviceCvmRequired(current: ReaderState, command: CroneCommand) = if (command.status == 0) {
        when (current) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                current.descriptors,
                current.context
            )

            is DatecsReader.State.TransactionMessageFromReader -> if (current.message != TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired) {
                // A repeated OnDeviceCVMRequired notification returns the existing state object
                // instead of building an equal one.
                DatecsReader.State.TransactionMessageFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                    current.descriptors,
                    current.context
                )
            } else {
                current
            }

            else -> current
        }
    } else {
        current
    }

    private fun onDeviceInfo(current: ReaderState, command: CroneCommand) = when {
        // A nonzero status makes the reader Invalid, even in states that would otherwise ignore
        // device info.
        command.status == 0 -> command.toDeviceInfo().let { info ->
            when {
                // Serial, capabilities and software must all be present, or the reader is Invalid.
                // The capabilities built below always report gratuity support and no barcode
                // scanner, whatever the device reports.
                info.serial != null && info.capabilities != null && info.software != null -> when (current) {
                    is DatecsReader.State.Unknown -> DatecsReader.State.NotConfigured(
                        CardReaderInfo(
                            model = ReaderModel.DatecsV2,
                            name = name,
                            color = color,
                            serial = info.serial!!,
                            capabilities = ReaderCapabilities(
                                hasMagstripe = info.capabilities!!.hasMagstripe,
                                hasContactless = info.capabilities!!.hasContactless,
                                hasGratuitySupport = true,
                                isIntegratedReader = info.capabilities!!.isIntegratedReader,
                                hasBarcodeScanner = false
                            ),
                            software = info.software!!,
                            dukptKsnSize = info.dukptKsnSize
                        )
                    )

                    is DatecsReader.State.FetchingBatteryStats -> DatecsReader.State.FetchingCardPresenceStats(
                        current.info,
                        current.configuration,
                        current.stats.copy(batteryState = info.batteryState ?: current.stats.batteryState)
                    )

                    else -> current
                }

                else -> DatecsReader.State.Invalid
            }
        }

        else -> DatecsReader.State.Invalid
    }

    private fun onDisplayCheckValue(current: ReaderState, command: CroneCommand) = when (current) {
        is DatecsReader.State.NonceShared -> when (command.status) {
            0 -> DatecsReader.State.DisplayingCheckValue
            else -> DatecsReader.State.PairingFailed
        }

        else -> current
    }

    /**
     * Status 0 confirms that the pending text is on screen, which moves each Showing/Switching
     * state to its "shown" or target state.
     */
    private fun onDisplayText(current: ReaderState, command: CroneCommand) = when (command.status) {
        0 -> when (current) {
            is DatecsReader.State.ConfigurationStarting -> DatecsReader.State.ConfigurationStarted(
                current.info,
                current.configurationContext
            )

            is DatecsReader.State.ConfigurationFailing -> DatecsReader.State.ConfigurationFailed(current.info, current.error)
            is DatecsReader.State.SwitchingToReady -> DatecsReader.State.Ready(current.info, current.stats, current.configuration)

            is DatecsReader.State.SwitchingToWaitingForAmount -> DatecsReader.State.WaitingForAmount(
                current.info,
                current.stats,
                current.configuration
            )

            is DatecsReader.State.ShowingPaymentCanceledMessage -> DatecsReader.State.PaymentCanceledMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.reason
            )

            is DatecsReader.State.DisplayApprovedMessage -> DatecsReader.State.ShowingApprovedMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            is DatecsReader.State.ShowingThankYouMessage -> DatecsReader.State.ThankYouMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            is DatecsReader.State.SwitchingToUpdating -> DatecsReader.State.UpdateStarted(current.info, current.stats, current.configuration)
            is DatecsReader.State.ShowingGratuityErrorMessage -> if (current.failure != null) {
                // A failure recorded while the gratuity error was on screen takes priority, so the
                // transaction is declined.
                DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = null,
                    reason = current.failure
                )
            } else {
                DatecsReader.State.GratuityErrorMessageShown(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.error
                )
            }

            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> if (current.failure == null) {
                // The failure check is reversed here: with no failure, wait for the installment
                // choice, otherwise decline.
                DatecsReader.State.WaitingForInstallment(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.options
                )
            } else {
                DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = null,
                    reason = current.failure
                )
            }

            is DatecsReader.State.ShowingRemoveCardMessage -> DatecsReader.State.RemoveCardMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            else -> current
        }

        else ->
            if (current is DatecsReader.State.ConfigurationStarting && isResettingAfterDisplayTextFailureEnabled())
                // A display failure causes a reset instead of a disconnect only during
                // ConfigurationStarting with the flag on. The failing status is passed along.
                DatecsReader.State.Resetting(command.status)
            else
                DatecsReader.State.Disconnecting
    }

    private fun onFetchDescriptorsResponse(
        current: DatecsDescriptorsFetcherStates,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = when {
        // This is the same sequence guard as for configuration. A cancelled fetch is not declined
        // until the response to its in-flight command arrives.
        command == null || command.sequence != response.sequence -> current
        // Raw payloads accumulate in arrival order, one for each matching response.
        current is DatecsReader.State.FetchDescriptorsBatch -> DatecsReader.State.FetchDescriptorsBatch(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.commands,
            current.results + response.rawData()
        )

        // The cancellation reason becomes the decline error, with no result attached.
        current is DatecsReader.State.FetchDescriptorsCanceled -> DatecsReader.State.TransactionDeclined(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = null,
            reason = current.reason
        )

        else -> current
    }

    private fun onFetchUpdateDescriptorsResponse(
        current: DatecsReader.State.FetchUpdateDescriptorsBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = when {
        // Responses that don't match the command in flight leave the update batch unchanged.
        command == null || command.sequence != response.sequence -> current
        else -> DatecsReader.State.FetchUpdateDescriptorsBatch(
            info = current.info,
            configuration = current.configuration,
            commands = current.commands,
            results = current.results + response.rawData(),
            context = current.context
        )
    }

    private fun onFinalizeBonding(current: ReaderState, command: CroneCommand) = when (current) {
        is DatecsReader.State.CheckValueConfirmed -> when (command.status) {
            0 -> DatecsReader.State.PairingFinished
            else -> DatecsReader.State.PairingFailed
        }

        else -> current
    }

    /**
     * Unlike the pairing handlers, a response here in any state other than TransactionInitializing
     * is treated as a protocol error and throws.
     */
    private fun onInitTransaction(current: ReaderState, command: CroneCommand) = when (current) {
        is DatecsReader.State.TransactionInitializing -> when (command.status) {
            0 -> when {
                // Init succeeded, but a failure was scheduled while it was pending, so cancel
                // instead of going on.
                current.scheduledFailure != null -> DatecsReader.State.TransactionCanceling(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.scheduledFailure,
                    false
                )

                else -> DatecsReader.State.TransactionInitialized(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.descriptors,
                    current.context
                )
            }

            else -> DatecsReader.State.TransactionInitializationFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.context
            )
        }

        else -> throw UnexpectedResponseForState(current, command)
    }

    private fun onNonceShared(current: ReaderState, command: CroneCommand) = when (current) {
        is DatecsReader.State.ConfirmShared -> when (command.status) {
            0 -> {
                val bytes = ByteArray(command.size)
                command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte }
                DatecsReader.State.NonceShared(bytes)
            }
            else -> DatecsReader.State.PairingFailed
        }

        else -> current
    }

    private fun onOnlineAuthRequired(current: ReaderState, response: CroneCommand): ReaderState = when {
        // A nonzero status disconnects before the current state is even checked.
        response.status != 0 -> DatecsReader.State.Disconnecting

        else -> when (current) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is DatecsReader.State.PinEntrance -> DatecsReader.State.TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is DatecsReader.State.PinEntranceCanceledByReader -> DatecsReader.State.TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is DatecsReader.State.TransactionCanceling -> {
                // The state stays TransactionCanceling, so an authorization that arrives while
                // cancelling does not move the payment on to TransactionConfirmedByReader.
                current.transaction.mutate(response.toCvm())
                current
            }

            is DatecsReader.State.TransactionCanceled -> current
            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * A zero status starts PIN entry and resets the digit count to 0, even when PIN entry is
     * already running. Any other status disconnects. Only TransactionAuthBatchDone leads to
     * OnlinePinEntrance, which carries transactionConfig instead of descriptors and context.
     */
    private fun onPinEntranceStarted(current: ReaderState, command: CroneCommand): ReaderState =
        if (command.status == 0x00) {
            // States with no PIN entry to start (canceled, canceling, attached, initializing,
            // unknown) disconnect even on a zero status. Any state not listed throws.
            when (current) {
                is State.TransactionInitialized -> State.PinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = 0,
                    descriptors = current.descriptors,
                    context = current.context
                )
                is State.TransactionMessageFromReader -> State.PinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = 0,
                    descriptors = current.descriptors,
                    context = current.context
                )
                is State.TransactionAuthBatchDone -> State.OnlinePinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = 0,
                    transactionConfig = current.transactionConfig
                )
                is State.PinEntrance -> State.PinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = 0,
                    descriptors = current.descriptors,
                    context = current.context
                )
                is State.Unknown,
                is State.TransactionCanceled,
                is State.TransactionCanceling,
                is State.PinEntranceCanceledByApp,
                is State.AttachedToTransport,
                is State.TransactionInitializing -> State.Disconnecting
                else -> throw UnexpectedResponseForState(current, command)
            }
        } else {
            // A non-zero status is never retried here; the reader is disconnected.
            State.Disconnecting
        }

    /**
     * Only the two active PIN states change, to their canceled-by-reader variants, keeping the
     * digits typed so far. Every other state, including one already canceled by the app, is
     * returned unchanged.
     */
    private fun onPinEntranceCanceled(current: ReaderState, command: CroneCommand): ReaderState =
        if (command.status == 0x00) {
            when (current) {
                is State.PinEntrance -> State.PinEntranceCanceledByReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = current.digits,
                    descriptors = current.descriptors,
                    context = current.context
                )
                is State.OnlinePinEntrance -> State.OnlinePinEntranceCanceledByReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = current.digits,
                    transactionConfig = current.transactionConfig
                )
                is State.OnlinePinEntranceCanceledByApp -> current
                is State.PinEntranceCanceledByApp -> current
                else -> current
            }
        } else {
            // As in the other handlers, a non-zero status disconnects.
            State.Disconnecting
        }

    /**
     * The command must have a zero status and exactly one payload byte; anything else disconnects.
     * The count is also updated in the app-canceled states, so a later return to PIN entry shows
     * the current count.
     */
    private fun onPinDigitEntered(current: ReaderState, command: CroneCommand): ReaderState =
        if (command.status == 0x00 && command.size == 1) {
            // This byte becomes the digits value of the next state.
            val psbDigits = command[0].toInt()
            when (current) {
                is State.PinEntrance -> State.PinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = psbDigits,
                    descriptors = current.descriptors,
                    context = current.context
                )

                is State.PinEntranceCanceledByApp -> State.PinEntranceCanceledByApp(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = psbDigits,
                    descriptors = current.descriptors,
                    context = current.context
                )
                is State.OnlinePinEntrance -> State.OnlinePinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = psbDigits,
                    transactionConfig = current.transactionConfig
                )
                is State.OnlinePinEntranceCanceledByApp -> State.OnlinePinEntranceCanceledByApp(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = psbDigits,
                    transactionConfig = current.transactionConfig
                )
                else -> throw UnexpectedResponseForState(current, command)
            }
        } else {
            State.Disconnecting
        }

    /**
     * Status is checked only for TransactionAuthRequired; every other branch acts on any status.
     * Offline PIN and pre-PIN states end as TransactionCanceledByReader with the raw response as
     * the reason. Online PIN states move on to TransactionValidating.
     */
    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is State.TransactionInitialized -> State.TransactionCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(PaymentMethod.Chip),
                response = listOf(response.rawData()),
                context = current.context
            )

            is State.TransactionMessageFromReader -> State.TransactionCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(PaymentMethod.Chip),
                response = listOf(response.rawData()),
                context = current.context
            )

            is State.PinEntrance -> State.TransactionCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context
            )

            is State.PinEntranceCanceledByReader -> State.TransactionCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context
            )

            is State.PinEntranceCanceledByApp -> State.TransactionCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context
            )

            is State.Disconnecting -> current

            is State.TransactionConfirmedByReader,
            -> State.TransactionCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context
            )

            is State.ConfigurationStarting,
            is State.Unknown
            -> State.Disconnecting

            is State.TransactionInitializing -> State.TransactionCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context
            )

            is State.OnlinePinEntrance -> State.TransactionValidating(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                response = listOf(response.rawData()),
                isDetachedFromReader = false,
            )

            is State.OnlinePinEntranceCanceledByReader -> State.TransactionValidating(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                transactionConfig = current.transactionConfig,
                response = listOf(response.rawData()),
                isDetachedFromReader = false,
            )

            is State.TransactionAuthBatchDone -> State.TransactionValidating(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                response = listOf(response.rawData()),
                isDetachedFromReader = false,
            )

            is State.TransactionCanceling -> State.TransactionCanceling(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                reason = current.reason,
                showFailureMessage = current.showFailureMessage,
                completeEvent = response,
                transactionConfig = current.transactionConfig,
            )

            is State.TransactionCanceled -> State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                reason = current.reason,
                showFailureMessage = current.showFailureMessage,
                transactionConfig = current.transactionConfig
            )

            is State.TransactionValidating,
            is State.TransactionValidated,
            is State.TransactionAuthFastContactlessRequestSent,
            is State.TransactionAuthFastContactlessApproved,
            is State.TransactionApproved,
            is State.DisplayApprovedMessage,
            is State.SignatureCollecting,
            is State.SignatureCollected
            -> current

            is State.TransactionAuthFastContactlessApproveOnHold ->
                State.TransactionAuthFastContactlessApproved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    approvedPayload = current.approvedPayload,
                    isDetachedFromReader = current.isDetachedFromReader
                )

            is State.TransactionAuthFastContactlessDeclinedOnHold ->
                State.TransactionAuthFastContactlessDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    declinedPayload = current.declinedPayload,
                    isDetachedFromReader = current.isDetachedFromReader
                )

            is State.TransactionAuthRequired -> {
                // Here a non-zero status is how the reader ends a transaction that was waiting for
                // authorization.
                if (response.status != 0x00) {
                    State.TransactionAuthCanceled(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction.markCanceled(),
                        transactionConfig = current.transactionConfig,
                        event = response,
                    )
                } else {
                    // A completion with a zero status is treated as a protocol error in this
                    // state.
                    throw UnexpectedResponseForState(current, response)
                }
            }

            is State.AttachedToTransport -> current

            else -> throw UnexpectedResponseForState(current, response)
        }

    /**
     * Online PIN completion turns the raw response into the authorization request. After a
     * reader-side cancel the request is still built, but it is flagged to force a transport
     * search.
     */
    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is State.OnlinePinEntrance -> State.TransactionAuthRequired(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                response = listOf(response.rawData()),
            )
            is State.OnlinePinEntranceCanceledByReader -> State.TransactionAuthRequired(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                response = listOf(response.rawData()),
                isTxStopped = true,
            )
            // possible case: after TransactionValidating we received OnlinePinCompleted command.
            is State.TransactionValidating,
            is State.TransactionValidated -> current
            else -> throw UnexpectedResponseForState(current, response)
        }

    /**
     * Only Unauthorized and VerifyKey react; every other state ignores the command.
     */
    private fun onStartPairing(current: ReaderState, command: CroneCommand): ReaderState =
        when (current) {
            is State.Unauthorized ->
                if (command.status == 0x00) {
                    // Payload layout: byte 0 is the token, byte 1 the key length, and the key
                    // follows from index 2. For example, [t, 3, a, b, c] gives token t and key [a,
                    // b, c].
                    val version = command.get(1)
                    val keyBytes = command
                        .asSequence()
                        .drop(2)
                        .take(n = version.toInt())
                    // The array has the declared length. If the payload is shorter than declared,
                    // take() stops early and the trailing key bytes stay 0.
                    val key = ByteArray(version.toInt())
                    keyBytes.forEachIndexed { index, byte -> key[index] = byte }
                    State.PairingStarted(
                        token = command.get(0),
                        key = key
                    )
                } else {
                    State.PairingFailed
                }
            is State.VerifyKey ->
                if (command.status == 0x00) {
                    // An accepted key leaves the reader in Unknown, not in a ready state.
                    State.Unknown
                } else {
                    State.InvalidKey
                }
            else -> current
        }

    /**
     * When the app canceled PIN entry, this reply puts the reader back into the matching PIN entry
     * state with its digit count.
     */
    private fun onTransactionCanceled(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is State.PinEntranceCanceledByApp -> {
                State.PinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = current.digits,
                    descriptors = current.descriptors,
                    context = current.context
                )
            }

            is State.OnlinePinEntranceCanceledByApp -> {
                State.OnlinePinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = current.digits,
                    transactionConfig = current.transactionConfig
                )
            }

            is State.TransactionCanceledByReader -> {
                // A cancel that arrives after the reader has already canceled changes nothing.
                current
            }

            is State.TransactionCanceling -> {
                // Only status 30 ends as declined. Any other status, including 0, ends as
                // canceled. Reason, failure flag and config are carried over in both cases.
                if (response.status == 30) {
                    State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = current.reason,
                        showFailureMessage = current.showFailureMessage,
                    )
                } else {
                    State.TransactionCanceled(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        reason = current.reason,
                        showFailureMessage = current.showFailureMessage,
                        transactionConfig = current.transactionConfig
                    )
                }
            }

            else -> throw UnexpectedResponseForState(current, response)
        }

    /**
     * A non-zero status is ignored here rather than disconnecting. The message is shown only from
     * TransactionInitialized, so it never replaces a message already on screen.
     */
    private fun onTryOtherCard(current: ReaderState, command: CroneCommand): ReaderState =
        if (command.status == 0x00) {
            when (current) {
                is State.TransactionInitialized -> State.TransactionMessageFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    message = TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
                    descriptors = current.descriptors,
                    context = current.context
                )

                else -> current
            }
        } else {
            current
        }

    /**
     * Unlike onTryOtherCard, this also replaces a message already being shown. A non-zero status
     * is ignored.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand): ReaderState =
        if (command.status == 0x00) {
            when (current) {
                is State.TransactionInitialized -> State.TransactionMessageFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    message = TransactionPaymentMessagesManager.MessageType.InsertCard,
                    descriptors = current.descriptors,
                    context = current.context
                )

                is State.TransactionMessageFromReader -> State.TransactionMessageFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    message = TransactionPaymentMessagesManager.MessageType.InsertCard,
                    descriptors = current.descriptors,
                    context = current.context
                )

                else -> current
            }
        } else {
            current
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
            previousActiveTransportType = activeTransportType.value
            activeTransportType.value = it
        }.launchIn(scope)

    private fun wakeUpReader(wakeupChain: ByteArray) {
        scope.launch {
            readerTransportRepository.wakeUpReader(serialNumber)
        }
    }
    /**
     * Turns each incoming reader command into the matching action and schedules it.
     * Commands without a dedicated action are wrapped in a generic request.
     */
    override fun command(command: ReaderCommand): Boolean {
        // This is logged before dispatch, so the command name is recorded even when its branch
        // throws. Only the simple class name is written, not the fields carried by the command.
        logger.d("Scheduling command ${command.javaClass.simpleName}")
        // Branches are tested from top to bottom and only the first matching type runs. If one
        // command class extends another, the earlier branch wins, so a more specific type must sit
        // above its parent. Every branch returns or throws, so nothing runs after the when. The
        // three accessibility-mode commands throw AssertionError instead of returning, so a caller
        // that sends one gets an exception rather than false. Any command type not listed falls
        // through to the generic Request wrapper, which means a new command type added elsewhere
        // is not rejected here. It is silently sent as a Request unless a branch is added for it.
        when (command) {
            is DatecsReaderCommand.CheckSleep -> return action(Action.CheckSleep)
            is ManagerReaderCommand.Connect -> return action(Action.Connect)
            is ManagerReaderCommand.Disconnect -> return action(Action.Disconnect)
            is ReaderCommand.WakeUp -> return action(Action.WakeUp)
            is DatecsReaderCommand.SendWakeupChain -> return action(Action.SendWakeupChain(command.data))
            is DatecsReaderCommand.SetupEncryption -> return action(Action.SetEncryption(command.encryption))
            is DatecsReaderCommand.SetKeyIsNotValid -> return action(Action.SetKeyIsInvalid)
            is ReaderConfigurator.Command.Start -> return action(Action.ConfigurationStart(command.message, command.context))
            is ReaderConfigurator.Command.Batch -> return action(Action.ConfigurationBatch(command.commands, command.context))
            is ReaderConfigurator.Command.BatchResult -> return action(Action.ConfigurationBatchResult(command.results, command.context))
            is ReaderConfigurator.Command.FinishCommunication -> return action(Action.FinishConfigurationCommand(command.namedCommands, command.softwareUpdate, command.pinByPassSupport))
            is ReaderConfigurator.Command.SetDone -> return action(Action.ConfigurationDone(command.configuration))
            is ReaderConfigurator.Command.SetFailed -> return action(Action.ConfigurationFailed(command.error, command.message))
            is ReaderConfigurator.Command.SetNotConfigured -> return action(Action.SetNotConfiguredState)
            is DatecsUpdateDescriptorsFetcher.Command.Batch -> return action(Action.UpdateDescriptorsBatch(command.context, command.commands))
            is DatecsUpdateDescriptorsFetcher.Command.Done -> return action(Action.UpdateDescriptorsDone(command.status))
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> return action(Action.UpdateDescriptorsFailed(command.error, command.message))
            is TransactionReaderCommands.Start -> return action(Action.StartTransaction(command.transaction))
            is TransactionReaderCommands.Approved -> return action(Action.TransactionApproved(command.id, command.payload))
            is DatecsDescriptorsFetcherCommands.SetBatch -> return action(Action.DescriptorFetcherBatch(command.commands))
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> return action(Action.SetHasDescriptors(command.descriptors))
            is DatecsDescriptorsFetcherCommands.Failed -> return action(Action.DescriptorFetcherFailed(command.reason))
            is GratuityManager.Command.RequestGratuity -> return action(Action.RequestGratuity(command.transaction, command.requestType, command.maxPercentage, command.allowCents, command.command))
            is GratuityManager.Command.SetGratuityValue -> return action(Action.SetGratuityValue(command.transaction))
            is GratuityManager.Command.ShowErrorMessage -> return action(Action.ShowGratuityErrorMessage(command.transactionId, command.message, command.error))
            is GratuityManager.Command.CancelGratuity -> return action(Action.CancelGratuity(command.transactionId, command.reason))
            is GratuityManager.Command.Failed -> return action(Action.FailGratuity(command.transactionId, command.reason))
            is InstallmentManager.Command.WaitForInstallment -> return action(Action.WaitForInstallment(command.id, command.options, command.message))
            is InstallmentManager.Command.SelectInstallment -> return action(Action.SelectInstallment(command.id, command.option))
            is InstallmentManager.Command.SetFinalAmount -> return action(Action.SetFinalAmount(command.transaction))
            is InstallmentManager.Command.Failed -> return action(Action.FailInstallment(command.transactionId, command.reason))
            is DatecsTransactionsInitializer.Command.RunCommand -> return action(Action.InitTransaction(command.command, command.context))
            is DatecsTransactionsInitializer.Command.RequestAuth -> return action(Action.RequestAuth(command.transactionId, command.config, command.response))
            is DatecsTransactionsInitializer.Command.RequestValidation -> return action(Action.RequestValidation(command.transactionId, command.config, command.response))
            is DatecsTransactionsInitializer.Command.Failed -> return action(Action.InitTransactionFailed(command.reason))
            is TransactionAuthorizerReaderCommand.Failed -> return action(Action.TransactionAuthorizerFailed(command.id, command.reason, command.sendAbort))
            is TransactionAuthorizerReaderCommand.Batch -> return action(Action.TransactionAuthorizerBatch(command.id, command.commands, command.transactionConfig, command.approvedPayload, command.declinedPayload))
            is TransactionAuthorizerReaderCommand.RunCommand -> return action(Action.TransactionAuthorizerRunCommand(command.id, command.command))
            is TransactionAuthorizerReaderCommand.BatchDone -> return action(Action.TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessRequest -> return action(Action.TransactionAuthorizerFastContactLessRequest(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold -> return action(Action.TransactionAuthorizerFastContactlessApproveOnHold(command.id, command.approvedPayload))
            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold -> return action(Action.TransactionAuthorizerFastContactlessDeclinedOnHold(command.transaction.id, command.declinedPayload))
            is TransactionAuthorizerReaderCommand.FastContactlessAbort -> return action(Action.TransactionAuthorizerFastContactlessAbort(command.id, command.failureReason))
            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader -> return action(Action.TransactionAuthorizerFcCompletedDetachedFromReader(command.id, command.approvedPayload))
            is TransactionAuthorizerReaderCommand.FastContactlessRestart -> return action(Action.TransactionAuthorizerFastContactlessRestart(command.transaction, command.failureReason))
            is TransactionAuthorizerReaderCommand.FastContactlessFailed -> return action(Action.TransactionAuthorizerFastContactlessFailed(command.id, command.reason))
            is RemoveCardCommand.GetCardStatus -> return action(Action.GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> return action(Action.ShowRemoveCardMessage(command))
            is TransactionValidatorStateReaderCommand.Failed -> return action(Action.SetValidationFailed(command.id, command.reason))
            is TransactionValidatorStateReaderCommand.SetValidated -> return action(Action.SetTransactionValidated(command.id, command.payload))
            is TransactionValidatorStateReaderCommand.Restart -> return action(Action.TransactionValidationRestart(command.transaction, command.failureReason))
            is RemoveCardCommand.SetCardIsRemoved -> return action(Action.RemoveCard(command.transactionId))
            is TransactionReaderCommands.RequireSignature -> return action(Action.TransactionRequireSignature(command.id, command.message, command.merchantInfo, command.payload))
            is TransactionReaderCommands.SignatureCollected -> return action(Action.TransactionSignatureCollected(command.id, command.signature))
            is TransactionSignatureCollectorReaderCommand.Failed -> return action(Action.TransactionSignatureFailed(command.transactionId, command.reason))
            is TransactionApprovedMessageCommand.ShowApprovedMessage -> return action(Action.ShowApprovedMessage(command.transactionId, command.message))
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> return action(Action.SetApprovedMessageShown(command.transactionId))
            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> return action(Action.ShowPaymentCanceledMessage(command.transactionId, command.message))
            is ThankYouMessageCommand.ShowThankYouMessage -> return action(Action.ShowThankYouMessage(command.transactionId, command.message))
            is TransactionReaderCommands.Complete -> return action(Action.CompleteTransaction(command.id))
            is TransactionReaderCommands.Cancel -> return action(Action.CancelTransaction(command.id, command.reason, command.showFailureMessage))
            is ManagerReaderCommand.SetReadyState -> return action(Action.SetReady(command.message))
            is ManagerReaderCommand.SetWaitingAmount -> return action(Action.SetWaitingForAmount(command.message))
            is ManagerReaderCommand.StopTransaction -> return action(Action.StopTransaction)
            is ManagerReaderCommand.SetUpdating -> return action(Action.SetUpdating(command.message))
            is DatecsSoftwareUpdater.Command.SetFailed -> return action(Action.UpdateSetFailed(command.error))
            is DatecsSoftwareUpdater.Command.SetBatch -> return action(Action.UpdateSetBatch)
            is DatecsSoftwareUpdater.Command.SetInProgress -> return action(Action.UpdateSetInProgress(command.commands, command.context))
            is DatecsSoftwareUpdater.Command.RunCommand -> return action(Action.UpdateRunCommand(command.command))
            is DatecsSoftwareUpdater.Command.SetRebooting -> return action(Action.UpdateSetRebooting(command.command))
            is DatecsSoftwareUpdater.Command.Restart -> return action(Action.UpdateRestart)
            is DatecsSoftwareUpdater.Command.Reconnect -> return action(Action.UpdateReconnect)
            is DatecsSoftwareUpdater.Command.RebootTimeout -> return action(Action.UpdateRebootTimeout)
            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> return action(Action.UpdateTransaction(command.transaction))
            is TransactionReaderCommands.RequestAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.ConfigureAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.CancelAccessibilityModeConfiguration -> throw AssertionError("Not supported by external readers")
            else -> {
                // Unlike every other branch, the value returned by action is negated here, so a
                // generic Request reports true when action returns false and false when it returns
                // true. Callers reading the result for a command that reaches this branch get the
                // opposite sense from every mapped command, so keep this branch separate when
                // regrouping the mapping.
                return !action(Action.Request(command))
            }
        }
    }

    /**
     * Runs the side effects of a reader state transition from [old] to [state]:
     * sends the matching commands to the transport and posts follow-up actions.
     */
    internal fun mutate(old: ReaderState, state: ReaderState) {
        when (state) {
            DatecsReader.State.AttachedToTransport -> {
                // Going back from ReaderState.Connecting to AttachedToTransport is rejected before
                // any observer is registered.
                if (old is ReaderState.Connecting) {
                    throw AssertionError("The state transition is not allowed")
                }
                // The observer is registered on the events loop here and removed again when the
                // state becomes ReaderState.Disconnected, so each attach is paired with one
                // removal.
                userConfigState.addObserver(userConfigObserver, loop)
                addTransportObserver()
            }

            is DatecsReader.State.UpdateReconnecting, is DatecsReader.State.Connecting -> {
                // Connecting and UpdateReconnecting may only follow DeepSleep, AttachedToTransport
                // or UpdateApplying; any other previous state fails fast with an AssertionError
                // instead of opening a second connection.
                if (old !is DatecsReader.State.DeepSleep &&
                    old !is DatecsReader.State.AttachedToTransport &&
                    old !is DatecsReader.State.UpdateApplying
                ) {
                    throw AssertionError("The state transition is not allowed")
                }
                // The flag is true only for UpdateReconnecting, so one branch serves both the
                // normal connect and the reconnect after an update.
                connectToTransport(state is DatecsReader.State.UpdateReconnecting)
            }

            is DatecsReader.State.Unknown -> {
                // The encryption is applied to the transport only when Unknown is entered straight
                // from VerifyKey, using the key that was being verified.
                if (old is DatecsReader.State.VerifyKey) {
                    setTransportEncryption(old.encryption)
                }
            }

            is DatecsReader.State.VerifyKey -> sendCommandToTransport(
                DatecsReaderCommand.VerifyKey(state.encryption.kcv).toCroneCommand(sequence.nextValue())
            )

            is DatecsReader.State.ConfigurationStarting -> sendCommandToTransport(
                CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(state.message, alignment = 3))
                    .build()
            )

            is DatecsReader.State.Resetting -> {
                // The reset command is handed to the transport before the disconnect action is
                // posted, so it is queued ahead of the teardown.
                sendCommandToTransport(CommandBuilder(sequence.nextValue(), 256).build())
                post(Action.DisconnectTransport)
            }

            is DatecsReader.State.ConfigurationFailing -> sendCommandToTransport(
                CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(state.message, alignment = 3))
                    .build()
            )

            is DatecsReader.State.AwaitingAwake -> wakeUpReader(state.wakeUpChain)

            is DatecsReader.State.FetchingBatteryStats -> sendCommandToTransport(
                ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue())
            )

            is DatecsReader.State.FetchingCardPresenceStats ->
                sendCommandToTransport(CommandBuilder(sequence.nextValue(), 258).build())

            is DatecsReader.State.SwitchingToReady -> {
                // Re-entering the same state sends nothing again. Because nextValue() is called
                // only inside the guard, a repeat does not use up a sequence number.
                if (old !is DatecsReader.State.SwitchingToReady) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1281)
                            .data(buildDisplayTextPayload(state.message, alignment = 3))
                            .build()
                    )
                }
            }

            is DatecsReader.State.SwitchingToWaitingForAmount -> {
                if (old !is DatecsReader.State.SwitchingToWaitingForAmount) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1281)
                            .data(buildDisplayTextPayload(state.message, alignment = 3))
                            .build()
                    )
                }
            }

            is DatecsReader.State.TransactionFetchingCardState -> {
                if (old !is DatecsReader.State.TransactionFetchingCardState) {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), 258).build())
                }
            }

            is DatecsReader.State.WaitingForGratuity -> {
                if (old !is DatecsReader.State.WaitingForGratuity) {
                    // A null command means in-app tipping, which fails with an AssertionError
                    // instead of being sent.
                    val command = state.command ?: throw AssertionError("In app tipping not implemented for reader")
                    sendCommandToTransport(command, false)
                }
            }

            is DatecsReader.State.CancelingGratuity -> {
                if (old !is DatecsReader.State.CancelingGratuity) {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), 1030).build())
                }
            }

            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                if (old !is DatecsReader.State.ShowingGratuityErrorMessage) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1281)
                            .data(buildDisplayTextPayload(state.message, alignment = 3))
                            .build()
                    )
                }
            }

            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                if (old !is DatecsReader.State.ShowingWaitingForInstallmentMessage) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1281)
                            .data(buildDisplayTextPayload(state.message, alignment = 3))
                            .build()
                    )
                }
            }

            is DatecsReader.State.TransactionInitializing -> {
                if (old !is DatecsReader.State.TransactionInitializing) {
                    // The command is already built in the state, so no sequence number is taken
                    // here.
                    sendCommandToTransport(state.command)
                }
            }

            is DatecsReader.State.TransactionAuthBatchWaiting -> {
                if (old !is DatecsReader.State.TransactionAuthBatchWaiting) {
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is DatecsReader.State.PinEntranceCanceledByApp,
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                // Command 1027 is skipped when the previous state was already one of the two
                // app cancel states, and this applies to both cancel states.
                if (old !is DatecsReader.State.PinEntranceCanceledByApp &&
                    old !is DatecsReader.State.OnlinePinEntranceCanceledByApp
                ) {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), 1027).build())
                }
            }

            is DatecsReader.State.SignatureCollecting -> sendCommandToTransport(
                CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(state.message, alignment = 3))
                    .build()
            )

            is DatecsReader.State.WaitingCardStatus -> {
                if (old !is DatecsReader.State.WaitingCardStatus) {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), 258).build())
                }
            }

            is DatecsReader.State.ShowingRemoveCardMessage -> {
                if (old !is DatecsReader.State.ShowingRemoveCardMessage) {
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is DatecsReader.State.DisplayApprovedMessage -> sendCommandToTransport(
                CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(state.message, alignment = 3))
                    .build()
            )

            is DatecsReader.State.ShowingThankYouMessage -> sendCommandToTransport(
                CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(state.message, alignment = 3))
                    .build()
            )

            is DatecsReader.State.ShowingPaymentCanceledMessage -> sendCommandToTransport(
                CommandBuilder(sequence.nextValue(), 1281)
                    .data(buildDisplayTextPayload(state.message, alignment = 3))
                    .build()
            )

            // Replays the events collected while the authorization batch was running
            is DatecsReader.State.TransactionAuthBatchDone,
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold,
            is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> when (old) {
                is DatecsReader.State.TransactionAuthBatch ->
                    old.events.map { Action.Response(null, it) }.forEach { post(it) }

                is DatecsReader.State.TransactionAuthBatchStandby ->
                    old.events.map { Action.Response(null, it) }.forEach { post(it) }
            }

            is DatecsReader.State.TransactionCanceling -> {
                // A repeated TransactionCanceling sends command 1027 only once.
                if (old !is DatecsReader.State.TransactionCanceling) {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), 1027).build())
                }
            }

            is DatecsReader.State.TransactionCanceled -> {
                // The stored completion event is replayed only when coming from
                // TransactionCanceling. A null completeEvent posts nothing.
                if (old is DatecsReader.State.TransactionCanceling) {
                    // The event is posted with a null first argument, the same as the batch replay
                    // above.
                    old.completeEvent?.let { post(Action.Response(null, it)) }
                }
            }

            is DatecsReader.State.SwitchingToUpdating -> {
                if (old !is DatecsReader.State.SwitchingToUpdating) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1281)
                            .data(buildDisplayTextPayload(state.message, alignment = 3))
                            .build()
                    )
                }
            }

            is DatecsReader.State.UpdateBatching -> {
                if (old !is DatecsReader.State.UpdateBatching) {
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is DatecsReader.State.UpdateRebooting -> {
                if (old !is DatecsReader.State.UpdateRebooting) {
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is DatecsReader.State.TransactionCompletedDetachedFromReader -> {
                // The disconnect is posted once on entry. Later updates to the same state do not
                // post it again.
                if (old !is DatecsReader.State.TransactionCompletedDetachedFromReader) {
                    post(Action.DisconnectTransport)
                }
            }

            is DatecsReader.State.TransactionFailedDetachedFromReader -> {
                // The disconnect is posted once on entry, as in the completed case.
                if (old !is DatecsReader.State.TransactionFailedDetachedFromReader) {
                    post(Action.DisconnectTransport)
                }
            }

            is ReaderState.Disconnecting -> disconnectFromTransport()

            is ReaderState.Disconnected -> userConfigState.removeObserver(userConfigObserver)
        }
    }

    // Routes each action to the reducer for its type.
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

        is Action.DescriptorFetcherBatch -> reduce(current, action)
        is Action.DescriptorFetcherFailed -> reduce(current, action)
        is Action.SetHasDescriptors -> reduce(current, action)

        is Action.RequestGratuity -> reduce(current, action)
        is Action.CancelGratuity -> reduce(current, action)
        is Action.FailGratuity -> reduce(current, action)
        is Action.SetGratuityValue -> reduce(current, action)
        is Action.ShowGratuityErrorMessage -> reduce(current, action)

        is Action.FailInstallment -> reduce(current, action)
        is Action.WaitForInstallment -> reduce(current, action)
        is Action.SelectInstallment -> reduce(current, action)

        is Action.SetFinalAmount -> reduce(current, action)
        is Action.InitTransaction -> reduce(current, action)
        is Action.RequestAuth -> reduce(current, action)
        is Action.RequestValidation -> reduce(current, action)
        is Action.InitTransactionFailed -> reduce(current, action)
        is Action.StartTransaction -> reduce(current, action)

        is Action.TransactionAuthorizerFastContactLessRequest -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessAbort -> reduce(current, action)
        is Action.TransactionAuthorizerFcCompletedDetachedFromReader -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessFailed -> reduce(current, action)
        is Action.TransactionAuthorizerFailed -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessRestart -> reduce(current, action)

        is Action.WakeUp -> reduce(current, action)
        is Action.SendWakeupChain -> reduce(current, action)

        is Action.TransactionApproved -> reduce(current, action)
        is Action.TransactionAuthorizerBatch -> reduce(current, action)
        is Action.TransactionAuthorizerBatchDone -> reduce(current, action)
        is Action.TransactionAuthorizerRunCommand -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessApproveOnHold -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessDeclinedOnHold -> reduce(current, action)

        is Action.GetCardStatus -> reduce(current, action)
        is Action.ShowRemoveCardMessage -> reduce(current, action)
        is Action.SetTransactionValidated -> reduce(current, action)
        is Action.TransactionValidationRestart -> reduce(current, action)
        is Action.SetValidationFailed -> reduce(current, action)
        is Action.RemoveCard -> reduce(current, action)

        is Action.TransactionRequireSignature -> reduce(current, action)
        is Action.TransactionSignatureCollected,
        -> reduce(current, action)
        is Action.TransactionSignatureFailed -> reduce(current, action)

        is Action.ShowApprovedMessage -> reduce(current, action)
        is Action.SetApprovedMessageShown -> reduce(current, action)

        is Action.ShowPaymentCanceledMessage -> reduce(current, action)
        is Action.ShowThankYouMessage -> reduce(current, action)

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
    }

    /**
     * Every input to the reader's state machine. reduce matches on this sealed type inside a when
     * expression, so adding a subclass fails to compile until reduce has a branch for it. Each
     * subclass overrides toString to return a fixed name, so printing an action shows only that
     * name and never its payload.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString() = "Connect"
        }

        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }

        object DisconnectTransport : Action() {
            override fun toString() = "DisconnectTransport"
        }

        object Connected : Action() {
            override fun toString() = "Connected"
        }

        /**
         * A plain class, not a data class, so equality is by identity and toString leaves the
         * cnData bytes out.
         */
        class AwaitingRx(val cnData: ByteArray) : Action() {
            override fun toString() = "AwaitingRx"
        }

        class Request(val command: ReaderCommand) : Action() {
            override fun toString() = "Request"
        }

        /**
         * Carries the request together with its reply, so the reducer can tell which command the
         * response answers.
         */
        class Response(val request: CroneCommand?, val response: CroneCommand) : Action() {
            override fun toString() = "Response"
        }

        /**
         * The encryption value stays out of toString, so printing this action never shows channel
         * encryption state.
         */
        class SetEncryption(val encryption: ChannelEncryption) : Action() {
            override fun toString() = "SetEncryption"
        }

        /**
         * A singleton with no payload. It only marks the current key as invalid, and the reducer
         * decides what follows.
         */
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

        object WakeUp : Action() {
            override fun toString() = "WakeUp"
        }

        /**
         * As with AwaitingRx, the wakeup bytes are left out of toString.
         */
        class SendWakeupChain(val data: ByteArray) : Action() {
            override fun toString() = "SendWakeupChain"
        }

        class ConfigurationStart(
            val message: String,
            val context: ReaderConfigurator.ConfigurationContext,
        ) : Action() {
            /**
             * The printed name is "StartConfiguration", not the class name. Searches over printed
             * actions must use this string.
             */
            override fun toString() = "StartConfiguration"
        }

        /**
         * The context string travels with the batch, and ConfigurationBatchResult carries a
         * context of its own.
         */
        class ConfigurationBatch(
            val commands: List<ParametrisedCommand>,
            val context: String,
        ) : Action() {
            override fun toString() = "ConfigurationBatch"
        }

        class ConfigurationBatchResult(
            val result: List<ByteArray>,
            val context: String,
        ) : Action() {
            override fun toString() = "ConfigurationBatchResult"
        }

        /**
         * Holds the parts needed to finish configuration: the named commands keyed by name, the
         * software update data and the PIN bypass support.
         */
        class FinishConfigurationCommand(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported,
        ) : Action() {
            override fun toString() = "FinishConfigurationCommand"
        }

        /**
         * Both the typed error and a free-text message are carried. Only the class name appears in
         * toString.
         */
        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString() = "ConfigurationFailed"
        }

        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString() = "ConfigurationDone"
        }

        object SetNotConfiguredState : Action() {
            override fun toString() = "SetNotConfiguredState"
        }

        /**
         * The parameters are in the reverse order of ConfigurationBatch, with context first, so
         * positional calls must follow this order.
         */
        class UpdateDescriptorsBatch(val context: String, val commands: List<ParametrisedCommand>) : Action() {
            override fun toString() = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString() = "UpdateDescriptorsDone"
        }

        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString() = "UpdateDescriptorsFailed"
        }

        class SetReady(val message: String) : Action()
        class SetWaitingForAmount(val message: String) : Action()

    // Reader actions, each carrying the data for one kind of step and its text form.
        /**
         * Every action is a plain class, not a data class, so equality is by identity: two actions
         * built from the same fields are not equal, and there is no generated copy(). Each text
         * form holds only the action name and, where it prints one, an id, never the payload.
         */
        class StartTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "StartTransaction[${transaction.id}]"
        }

        class TransactionApproved(
            val id: UUID,
            val payload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString(): String = "TransactionApproved[$id]"
        }

        class DescriptorFetcherBatch(
            val commands: List<ParametrisedCommand>,
        ) : Action() {
            override fun toString(): String = "DescriptorFetcherBatch"
        }

        /**
         * The byte arrays are held by reference, so a change to one after the action is built also
         * changes what the action carries. The text form gives neither the descriptors nor their
         * count.
         */
        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString(): String = "SetHasDescriptors"
        }

        class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "DescriptorFetcherFailed"
        }

        /**
         * maxPercentage and allowCents are stored as given. No range or sign check is made here,
         * so a negative or oversized percentage passes through unchanged.
         */
        class RequestGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val command: ParametrisedCommand.Builder,
        ) : Action() {
            override fun toString(): String = "RequestGratuity[${transaction.id}]"
        }

        class ShowGratuityErrorMessage(
            val id: UUID,
            val message: String,
            val error: GratuityValueError,
        ) : Action() {
            override fun toString(): String = "ShowGratuityErrorMessage[$id]"
        }

        class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "CancelGratuity[$id]"
        }

        class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "FailGratuity[$id]"
        }

        class SetGratuityValue(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "SetGratuityValue[${transaction.id}]"
        }

        class SetFinalAmount(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "SetFinalAmount[${transaction.id}]"
        }

        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
            override fun toString(): String = "SelectInstallment[$id]"
        }

        class WaitForInstallment(
            val id: UUID,
            val options: List<InstallmentOption>,
            val message: String,
        ) : Action() {
            override fun toString(): String = "WaitForInstallment[$id]"
        }

        class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "FailInstallment[$id]"
        }

        /**
         * Neither the command nor the context string appears in the text form, and there is no id,
         * so any two of these print the same.
         */
        class InitTransaction(val command: ParametrisedCommand.Builder, val context: String) : Action() {
            override fun toString(): String = "InitTransaction"
        }

        class InitTransactionFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "InitTransactionFailed"
        }

        /**
         * The response arrays are held by reference, as in SetHasDescriptors. Neither the config
         * nor the response appears in the text form.
         */
        class RequestAuth(
            val id: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>,
        ) : Action() {
            override fun toString(): String = "RequestAuth[$id]"
        }

        class RequestValidation(
            val id: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>,
        ) : Action() {
            override fun toString(): String = "RequestValidation[$id]"
        }

        /**
         * The text form is the bare name, so the carried transaction's id does not show, and two
         * of these print alike.
         */
        class UpdateTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "UpdateTransaction"
        }

        /**
         * Both payloads default to null, and nothing here requires exactly one of them to be set.
         * A batch built with neither carries only its id, commands and config.
         */
        class TransactionAuthorizerBatch(
            val id: UUID,
            val commands: List<ParametrisedCommand>,
            val transactionConfig: TransactionConfig,
            val approvedPayload: TransactionApprovedPayload? = null,
            val declinedPayload: TransactionDeclinedPayload? = null,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerBatch[$id]"
        }

        class TransactionAuthorizerBatchDone(
            val id: UUID,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerBatchDone[$id]"
        }

        class TransactionAuthorizerRunCommand(
            val id: UUID,
            val command: ParametrisedCommand.Builder,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerRunCommand[$id]"
        }

        /**
         * sendAbort defaults to false, so a failure built without naming it never asks for an
         * abort.
         */
        class TransactionAuthorizerFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
            val sendAbort: Boolean = false,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFailed[$id]"
        }

        class TransactionAuthorizerFastContactLessRequest(val id: UUID) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactLessRequest[$id]"
        }

        class TransactionAuthorizerFastContactlessApproveOnHold(
            val id: UUID,
            val approvedPayload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessApproveOnHold[$id]"
        }

        class TransactionAuthorizerFastContactlessDeclinedOnHold(
            val id: UUID,
            val declinedPayload: TransactionDeclinedPayload,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessDeclinedOnHold[$id]"
        }

        /**
         * This carries the whole TransactionInfo rather than only an id, together with the failure
         * reason. The text form shows only the transaction's id.
         */
        class TransactionAuthorizerFastContactlessRestart(
            val transaction: TransactionInfo,
            val failureReason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessRestart[${transaction.id}]"
        }

        class TransactionAuthorizerFastContactlessAbort(
            val id: UUID,
            val failureReason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessAbort[$id]"
        }

        class TransactionAuthorizerFcCompletedDetachedFromReader(
            val id: UUID,
            val approvedPayload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFcCompletedDetachedFromReader[$id]"
        }

        class TransactionAuthorizerFastContactlessFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessFailed[$id]"
        }

        class SetTransactionValidated(
            val id: UUID,
            val payload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString(): String = "SetTransactionValidated[$id]"
        }

        class SetValidationFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "SetValidationFailed[$id]"
        }

        /**
         * Like the fast contactless restart, this holds the full TransactionInfo and the reason,
         * and prints only the id.
         */
        class TransactionValidationRestart(
            val transaction: TransactionInfo,
            val failureReason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "TransactionValidationRestart[${transaction.id}]"
        }

        /**
         * The message, merchant info and payload are all left out of the text form; only the id is
         * printed.
         */
        class TransactionRequireSignature(
            val id: UUID,
            val message: String,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString(): String = "TransactionRequireSignature[$id]"
        }

        /**
         * The collected signature is not part of the text form.
         */
        class TransactionSignatureCollected(val id: UUID, val signature: Signature) : Action() {
            override fun toString(): String = "TransactionSignatureCollected[$id]"
        }

        class TransactionSignatureFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "TransactionSignatureFailed[$id]"
        }

        /**
         * The field is named transactionId rather than id, unlike most actions. RemoveCard does
         * the same.
         */
        class GetCardStatus(val transactionId: UUID) : Action() {
            override fun toString(): String = "GetCardStatus[$transactionId]"
        }

        class ShowRemoveCardMessage(val command: RemoveCardCommand.ShowRemoveCardMessage) : Action() {
            override fun toString(): String = "ShowRemoveCardMessage"
        }

        class RemoveCard(val transactionId: UUID) : Action() {
            override fun toString(): String = "RemoveCard[$transactionId]"
        }

    // Actions that drive the reader's state transitions
        /**
         * A plain class, not a data class, so two actions with the same id and text are not equal.
         * toString prints only the id and never the message text.
         */
        class ShowApprovedMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShown(val transactionId: UUID) : Action() {
            override fun toString() = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransaction(val transactionId: UUID) : Action() {
            override fun toString() = "CompleteTransaction[$transactionId]"
        }

        /**
         * Callers that omit showFailureMessage get true.
         */
        class CancelTransaction(val transactionId: UUID, val reason: TransactionFailureReason, val showFailureMessage: Boolean = true) : Action() {
            override fun toString() = "CancelTransaction[$transactionId]"
        }

        /**
         * A single shared instance, so every StopTransaction is equal and none carries a
         * transaction id.
         */
        object StopTransaction : Action() {
            override fun toString() = "StopTransaction"
        }

        /**
         * toString leaves out the message, as the other update actions leave out their payloads.
         */
        class SetUpdating(val message: String) : Action() {
            override fun toString() = "SetUpdating"
        }

        class UpdateRunCommand(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "UpdateRunCommand"
        }

        class UpdateSetInProgress(val commands: List<ParametrisedCommand>, val context: DatecsSoftwareUpdater.UpdateContext) : Action() {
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

        class UpdateSetRebooting(val command: ParametrisedCommand.Builder) : Action() {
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
