package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateListener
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
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class DatecsReaderV2(
  private val ioDispatcher: CoroutineDispatcher,
  private val name: String,
  private val bluetoothAddress: String,
  private val color: ReaderColor,
  private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig>,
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

  private val _state: MutableState<ReaderState> = MutableState.create(initialState, ReaderStateListener(this))

  private val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state

  private val readerCommandsMutex = Mutex()

  override val activeTransportType: MutableStateFlow<TransportType?> = MutableStateFlow(null)

  private var serialNumber = ""

  /**
   * The SupervisorJob keeps one failed child coroutine from cancelling the others. Disconnected
   * cancels the whole scope.
   */
  private var scope = CoroutineScope(ioDispatcher + SupervisorJob())

  private var userConfig: UserConfig? = null

  private var previousTransportType: TransportType? = null

  private var previousActiveTransportType: TransportType? = null

  private val userConfigObserver: StateObserver<UserConfig> = object : StateObserver<UserConfig> {
    override fun onNext(value: UserConfig) {
      userConfig = value
    }
  }

  /**
   * Each state change is handled in a new coroutine on the reader scope, so the handling runs
   * after onStateUpdate returns, not inline.
   */
  private inner class ReaderStateListener(private val reader: DatecsReaderV2) : StateListener<ReaderState> {

    override fun onStateUpdate(state: ReaderState) {
      logger.v("onStateUpdate: $state")
      reader.scope.launch {
        // Disconnected is terminal here. The scope is cancelled, the reader is removed from the
        // transport repository and the user config observer is dropped, so no later state work
        // runs for this reader.
        if (state is DatecsReader.State.Disconnected) {
          logger.d("onStateUpdate: detach reader")
          reader.scope.cancel()
          reader.readerTransportRepository.remove(reader, state.isCompletedDetachedFromReader)
          reader.userConfigState.removeObserver(reader.userConfigObserver)
        } else {
          // The sub state is chosen by whether the reader reports UnsupportedVersion. It is fed
          // true once the state is no longer connecting.
          reader.subState(state == DatecsReader.State.UnsupportedVersion).setNext(!state.isConnecting)
          reader.transportStateUpdate(state)
        }
      }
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
    current.commands, current.results, current.events + response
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
}
