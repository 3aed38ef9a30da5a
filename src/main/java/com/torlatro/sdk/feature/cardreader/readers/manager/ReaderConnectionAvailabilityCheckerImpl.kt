/*
 * Works out whether a card reader connection can currently be made and publishes the answer as
 * observable state. It combines the Bluetooth state with the readers manager state, and any
 * emission from either recomputes the result on the events loop. The state starts as Available and
 * changes only after onReadersManagerStateReady has been called.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import kotlinx.coroutines.SupervisorJob
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.asFlow
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.coroutines.CoroutineContext

internal class ReaderConnectionAvailabilityCheckerImpl(
    eventsLoop: EventsLoop,
    private val bluetooth: Bluetooth
) : ReaderConnectionAvailabilityChecker, CoroutineScope {

    private val logger = Log.get("ReaderConnectionAvailabilityChecker")

    /**
     * Collection runs on the events loop's dispatcher, and SupervisorJob keeps one failing child
     * from cancelling the whole scope.
     */
    override val coroutineContext: CoroutineContext = eventsLoop.asDispatcher() + SupervisorJob()

    /**
     * Stays Available until both flows have emitted at least once, because combine waits for a
     * first value from each.
     */
    override val state: MutableState<ReaderConnectionAvailabilityChecker.State> =
        MutableState.create(ReaderConnectionAvailabilityChecker.State.Available)

    /**
     * Each call launches a separate collector in this scope that writes to the same state.
     */
    fun onReadersManagerStateReady(readersManagerStateFlow: Flow<ReadersManager.State>) {
        // Only the first Connected reader is considered; any manager state other than HasReaders
        // yields null.
        bluetooth.state.asFlow()
            .combine(readersManagerStateFlow) { bluetoothState, readersManagerState ->
                val connectedReader =
                    (readersManagerState as? ReadersManager.State.HasReaders)?.readers?.filterIsInstance<CardReaderState.Connected>()
                        ?.firstOrNull()

                // Only Denied and Disabled count as off, so Stopped still counts as on; the
                // exhaustive when makes any new state be classified here.
                val isBluetoothOn = when (bluetoothState) {
                    is Bluetooth.State.Working -> true
                    is Bluetooth.State.Connecting -> true
                    is Bluetooth.State.Bonding -> true
                    is Bluetooth.State.StoppingClassicScan -> true
                    is Bluetooth.State.StoppingLowEnergyScan -> true
                    is Bluetooth.State.ClassicScanning -> true
                    is Bluetooth.State.LowEnergyScanning -> true
                    is Bluetooth.State.Stopped -> true
                    is Bluetooth.State.Denied -> false
                    is Bluetooth.State.Disabled -> false
                }

                // An already connected reader keeps connections available even with Bluetooth off
                when {
                    // For example, Bluetooth Disabled with a Connected reader still yields
                    // Available.
                    connectedReader != null -> ReaderConnectionAvailabilityChecker.State.Available
                    isBluetoothOn -> ReaderConnectionAvailabilityChecker.State.Available
                    else -> {
                        ReaderConnectionAvailabilityChecker.State.BluetoothDisabled
                    }
                }
            }
            .onEach { newState ->
                logger.d("Updating state: $newState")
                // Replaces the value outright; the previous state is ignored.
                state.update { newState }
            }.launchIn(this)
    }
}
