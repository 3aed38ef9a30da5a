/*
 * Sends one "RequestedOnlinePin" analytics event each time a registered reader enters the online
 * PIN entry step of a transaction. Each reader's observer turns every reader state into a local
 * state: online PIN entrance becomes TransactionWithOnlinePinEntrance with the transaction and
 * entry mode, and any other state goes back to Initial. The mutate hook gets the old and new
 * values and dispatches only on entry into the online PIN state. Observers are kept by tag;
 * register stores one under the lock before attaching it to the reader on the events loop, and
 * forget detaches it.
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
 * Reports [TransactionReaderStates.OnlinePinEntrance] of [Reader] state
 */
internal class ReaderTransactionOnlinePinEntranceAnalyticsReporter(
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    private sealed class State {
        object Initial : State()
        /**
         * entryMode is null when card presence is not inserted, swiped or a contactless read, and
         * then the payload leaves out the entryMode key.
         */
        class TransactionWithOnlinePinEntrance(
            val transaction: TransactionInfo,
            val entryMode: CardEntryMode?,
        ) : State()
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
                    scope = "Payment",
                    action = "RequestedOnlinePin",
                    payload = data
                )
            )
        }

        internal fun mutate(old: State, new: State) {
            // Only a move from another state into online PIN entrance dispatches. Two online PIN
            // states in a row, such as Initial -> PIN -> PIN, send one event. Initial -> PIN ->
            // Initial -> PIN sends two.
            if (old !is State.TransactionWithOnlinePinEntrance && new is State.TransactionWithOnlinePinEntrance) {
                JSONObject().apply {
                    put("paymentSessionId", new.transaction.id)
                    put("sdkVersionV2", "2.38.2")
                    new.entryMode?.let {
                        put("entryMode", it)
                    }
                }.let(::dispatch)
            }
        }

        private val state = MutableState.create<State>(
            initial = State.Initial,
            mutate = ::mutate
        )

        /**
         * Any state other than online PIN entrance resets to Initial, so the next online PIN entry
         * in the same or a later transaction reports again.
         */
        private val readerStateObserver = StateObserver<ReaderState> { readerState ->
            state.update {
                when (readerState) {
                    is TransactionReaderStates.OnlinePinEntrance -> reduce(readerState)
                    else -> State.Initial
                }
            }
        }

        fun reduce(
            entrance: TransactionReaderStates.OnlinePinEntrance,
        ): State {
            return State.TransactionWithOnlinePinEntrance(
                entrance.transaction,
                entrance.stats.cardPresenceState.toCardEntryMode()
            )
        }

        /**
         * This maps card presence to an entry mode: an inserted card becomes Chip, a swipe becomes
         * Magstripe, and a contactless read becomes Contactless. Every other presence, including
         * none, gives null.
         */
        fun CardPresenceState.toCardEntryMode(): CardEntryMode? {
            return when (this) {
                CardPresenceState.CardInserted -> CardEntryMode.Chip
                CardPresenceState.CardSwiped -> CardEntryMode.Magstripe
                CardPresenceState.CtlsCardRead -> CardEntryMode.Contactless
                else -> null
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
        // No model filter applies here, so every reader passed in is observed. A duplicate tag
        // throws AssertionError before anything is replaced.
        synchronized(this) {
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(reader, analytics).also { observers[tag] = it }
        }.register(eventsLoop)
    }

    override fun forget(tag: String) {
        // The observer is detached outside the lock, and only if the tag was present.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }
}
