package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DatecsReaderV3(
    private var userConfig: UserConfig?,
    private val ioDispatcher: CoroutineDispatcher,
    private val name: String,
    private val bluetoothAddress: String,
    private val readerTransportRepository: ReaderTransportRepository,
    private val logger: Log,
    private val sequence: SequenceNumberImpl
) : DatecsReader, MultiTransportReader {

    companion object {
        private const val RESETTING_AFTER_DISPLAY_TEXT_FAILURE_FEATURE = "payments-sdk-android-cardreader-reset"
        private const val SET_BRIGHTNESS = "payments-sdk-android-set-brightness"
    }

    private val _state = MutableState<ReaderState>(DatecsReader.State.Disconnected)
    override val state = _state.asState()

    private val readerCommandsMutex = Mutex()

    private var serialNumber: String? = null

    /**
     * A plain Job means a failure in one listener cancels all the other coroutines in this scope.
     */
    private var scope: CoroutineScope = CoroutineScope(ioDispatcher + Job())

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
        RESETTING_AFTER_DISPLAY_TEXT_FAILURE_FEATURE) ?: false

    private fun isSetBrightnessFeatureEnabled(): Boolean =
        userConfig?.userInfo?.betaFeatures?.contains(SET_BRIGHTNESS) ?: false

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
            .distinctUntilChanged()
            .onEach { if (it) post(Action.Connected) else post(Action.AwaitingRx(ByteArray(0))) }
            .launchIn(scope)
    }

}
