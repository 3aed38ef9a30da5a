/*
 * Watches each registered reader of four listed models and logs an error when the reader sleeps,
 * disconnects or becomes invalid while a transaction is at the authorizing, validating or PIN
 * entry step. Each reader gets its own observer, which keeps the last step it saw and resets to
 * Initial when the transaction ends or the reader drops. register builds the observer and stores
 * it by tag under the class lock, then attaches it to the reader's state on the events loop;
 * forget removes it by tag and detaches it.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.HealthMonitorException
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager

internal class ReaderTransactionMonitor(
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    private sealed class State {
        object Initial : State()
        /**
         * step holds the last transaction step seen, and it goes into the logged message.
         */
        class Running(val step: String) : State()
    }

    private class ReaderStateObserver(
        private val model: ReaderModel,
        private val reader: Reader,
        private val logger: Log = Log.get("ReaderTransactionMonitor")
    ) {
        private val exceptionTag: String = "DisconnectOnTx"
        /**
         * The three transaction steps match first, then the disconnect-like states. The final
         * branch catches any other state outside a transaction. An in-transaction state that none
         * of these branches match leaves the current step unchanged.
         */
        private val readerStateObserver = StateObserver<ReaderState> { state ->
            when (state) {
                is TransactionReaderStates.Authorizing -> onAuthorizing()
                is TransactionReaderStates.Validating -> onValidating()
                is TransactionReaderStates.PinEntrance -> onPinEntrance()

                is ReaderState.Sleeping -> onDisconnected("Sleeping")
                is ReaderState.Disconnected -> onDisconnected("Disconnected")
                is ReaderState.Disconnecting -> onDisconnected("Disconnecting")
                is ReaderState.Invalid -> onDisconnected("Invalid")
                is ReaderState.FallingInSleep -> onDisconnected("FallingInSleep")
                !is ReaderState.InTransaction -> onNotInTransaction()
            }
        }

        private var state: State = State.Initial

        private fun onAuthorizing() {
            state = State.Running("Authorizing")
        }

        /**
         * An error is logged only when a step is running. For example, Running("PinEntrance")
         * followed by Disconnected logs "[model]PinEntrance -> Disconnected". The reset that
         * follows stops a second disconnect-like state from logging again.
         */
        private fun onDisconnected(stateName: String) {
            (state as? State.Running)?.let {
                val exception =
                    HealthMonitorException(exceptionTag, "[$model]${it.step} -> $stateName")
                logger.e("Reader disconnected during tx", exception)
            }
            state = State.Initial
        }

        private fun onNotInTransaction() {
            state = State.Initial
        }

        private fun onPinEntrance() {
            state = State.Running("PinEntrance")
        }

        private fun onValidating() {
            state = State.Running("Validating")
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }

    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(
        tag: String,
        model: ReaderModel,
        reader: Reader
    ) {
        // only Datecs readers are monitored
        when (model) {
            ReaderModel.DatecsV3,
            ReaderModel.DatecsV1,
            ReaderModel.DatecsV2,
            ReaderModel.DatecsTouchV1 -> Unit
            else -> return
        }
        // Only the duplicate check and the map insert hold the lock; attaching to the reader
        // happens after the lock is released. A duplicate tag throws and keeps the existing
        // observer.
        synchronized(this) {
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(model, reader).also { observers[tag] = it }
        }.register(eventsLoop)
    }

    override fun forget(tag: String) {
        // The observer is detached only if the tag was registered, and the detach runs outside the
        // lock.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }
}
