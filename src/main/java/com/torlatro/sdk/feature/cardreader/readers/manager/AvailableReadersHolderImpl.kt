/*
 * Turns reader-manager states into the available-readers state that payment code reads, kept in
 * one mutable state. Each map call swaps in the result of reduce for the new manager state. When
 * the manager has readers, they are filtered by a beta flag for V3 models and by disabled or
 * in-transaction status. Each remaining reader is then paired by tag with its observer's Reader
 * object.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.feature.cardreader.payment.AvailableReader
import com.torlatro.sdk.feature.cardreader.payment.AvailableReadersProvider
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.V3ReaderBetaFlagManager

internal class AvailableReadersHolderImpl(
    private val v3ReaderBetaFlagManager: V3ReaderBetaFlagManager
) : AvailableReadersHolder {
    
    /**
     * Holds Loading until the first map call arrives.
     */
    override val state: MutableState<AvailableReadersProvider.State> =
        MutableState.create(AvailableReadersProvider.State.Loading)

    override fun map(state: ReadersManager.State) {
        this.state.update {
            reduce(it, state)
        }
    }

    /**
     * Loading and no-profile both report Loading; Initial and Paused report NotInitialized; Empty
     * gives an empty list rather than NotInitialized.
     */
    internal fun reduce(
        current: AvailableReadersProvider.State, managerState: ReadersManager.State
    ): AvailableReadersProvider.State = when (managerState) {

        //TODO is this correct?
        is ReadersManager.State.Loading -> AvailableReadersProvider.State.Loading

        is ReadersManager.State.NoUserProfile -> AvailableReadersProvider.State.Loading

        is ReadersManager.State.Initial -> AvailableReadersProvider.State.NotInitialized

        is ReadersManager.State.Paused -> AvailableReadersProvider.State.NotInitialized

        is ReadersManager.State.Empty -> {
            AvailableReadersProvider.State.AvailableReaders(listOf())
        }

        is ReadersManager.State.HasReaders -> {
            AvailableReadersProvider.State.AvailableReaders(
                managerState.toAvailableReaders()
            )
        }
    }

    /**
     * For example, a sleeping reader becomes available with Unknown battery, a disconnected one
     * that is not disabled becomes unavailable with Unknown battery, and a connected one not in a
     * transaction is available with its own battery state.
     */
    private fun ReadersManager.State.HasReaders.toAvailableReaders()
    : List<AvailableReader> = readers

        .filter {
            // V3 readers appear only when the beta flag manager enables them for this state's
            // user; other models pass.
            if (it.info.model == ReaderModel.DatecsV3) {
                v3ReaderBetaFlagManager.isV3ReaderEnabled(user)
            } else true
        }

        .filterNot {
            // Drops disabled disconnected readers and connected readers mid-transaction; the next
            // step drops readers whose tag has no observer.
            it is CardReaderState.Disconnected && it.disabled
                    ||
                    it is CardReaderState.Connected && it.inTransaction
        }.mapNotNull {
            (observers[it.tag]?.reader ?: return@mapNotNull null) to it
        }.map { (reader, state) ->
            when (state) {
                is CardReaderState.Connected ->
                    AvailableReader(
                        tag = state.tag,
                        info = state.info,
                        batteryState = state.batteryState,
                        available = true,
                        reader = reader
                    )
                else ->
                    AvailableReader(
                        tag = state.tag,
                        info = state.info,
                        batteryState = ReaderBatteryState.Unknown,
                        available = state is CardReaderState.Sleeping,
                        reader = reader
                    )
            }
        }
}
