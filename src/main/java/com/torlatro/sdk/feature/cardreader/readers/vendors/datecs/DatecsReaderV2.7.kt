package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager.GratuityStatus
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState.NotPresented
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toGratuityAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.consumeAsFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException

class DatecsReaderV2(
  private var userConfig: UserConfig? = null,
  private val ioDispatcher: CoroutineDispatcher,
  private val name: String,
  private val bluetoothAddress: String,
  private val readerTransportRepository: ReaderTransportRepository,
  private val logger: Log,
  private val sequence: SequenceNumberImpl,
  private val readerCommandsMutex: Mutex,
  private var serialNumber: String? = null,
  private var scope: CoroutineScope
) : DatecsReader, MultiTransportReader {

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
    return userConfig?.userInfo?.betaFeatures?.contains("payments-sdk-android-cardreader-reset") ?: false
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
    readerTransportRepository.readerPowerOnState(serialNumber).distinctUntilChanged().onEach { powerOn ->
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

}
