/*
 * Sends an "AbortedPayment" analytics event with reason CardNotPresent when a registered reader
 * reports the PIN entry step while no card is presented. Each reader's observer folds reader
 * states into a local state. A PIN entrance with NotPresented moves it to CardNotPresented, and
 * every other state keeps the current value. The mutate hook dispatches only on entry into
 * CardNotPresented. register stores the observer by tag under the lock and then attaches it on the
 * events loop; forget detaches it.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import org.json.JSONObject

/**
 * Reports [TransactionReaderStates.PinEntrance] of [Reader] state
 */
internal class ReaderTransactionPinEntranceAnalyticsReporter(
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    private sealed class State {
        object Initial : State()
        class CardNotPresented(val transaction: TransactionInfo) : State()
    }

    private class ReaderStateObserver(
        private val reader: Reader,
        private val analytics: Analytics,
    ) {
        private fun dispatch(data: JSONObject) {
            analytics.dispatch(
                Gdp.Event(
                    service = "Payments",
                    feature = "Card",
                    scope = "Background",
                    action = "AbortedPayment",
                    payload = data
                )
            )
        }

        internal fun mutate(old: State, new: State) {
            // Nothing ever sets the state back to Initial, so an observer dispatches this event at
            // most once. Only a new registration under a fresh observer can report again.
            if (old !is State.CardNotPresented && new is State.CardNotPresented) {
                JSONObject().apply {
                    put("paymentSessionId", new.transaction.id)
                    // putOpt leaves the key out when the reference id is null, while put for the
                    // other fields always writes them.
                    putOpt("reference", new.transaction.reference.id)
                    put("amount", new.transaction.amount)
                    put("reason", "CardNotPresent")
                    put("sdkVersionV2", "2.38.2")
                }.let(::dispatch)
            }
        }

        private val state = MutableState.create<State>(
            initial = State.Initial,
            mutate = ::mutate
        )

        /**
         * Reader states other than PinEntrance keep the current value unchanged; they do not reset
         * it.
         */
        private val readerStateObserver = StateObserver<ReaderState> { readerState ->
            state.update {
                when (readerState) {
                    is TransactionReaderStates.PinEntrance -> reduce(readerState, it)
                    else -> it
                }
            }
        }

        fun reduce(
            entrance: TransactionReaderStates.PinEntrance,
            current: State,
        ): State {
            // For example, a PinEntrance with NotPresented while the state is Initial gives
            // CardNotPresented, and mutate sends one event. A later PinEntrance with CardInserted
            // keeps CardNotPresented, so no new event is sent.
            return when (entrance.stats.cardPresenceState) {
                CardPresenceState.NotPresented -> State.CardNotPresented(entrance.transaction)
                else -> current
            }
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
        // Observer creation and the map insert hold the lock, and attaching to the reader happens
        // after it is released. A duplicate tag throws and keeps the existing entry.
        synchronized(this) {
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(reader, analytics).also { observers[tag] = it }
        }.register(eventsLoop)
    }

    override fun forget(tag: String) {
        // Removal holds the lock, and the unregister call runs afterwards only if the tag had an
        // observer.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }
}
