/*
 * Turns each registered card reader's state stream into analytics events about transactions that
 * meet an SCA challenge. register creates one ReaderStateObserver per tag and subscribes it to
 * that reader's state with the events loop, and forget removes and unsubscribes it. Each observer
 * folds incoming reader states through the reduce overloads into a small State machine. mutate,
 * handed to the state holder, compares an old and a new State and dispatches initiated, failed or
 * completed SCA events. The observer map is the only state shared across readers, and it is
 * guarded by the reporter's own lock.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import org.json.JSONObject

internal class ReaderTransactionSCAAnalyticsReporter(
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {
    /**
     * Keyed by tag, with at most one observer per tag; it is read and written only inside
     * synchronized(this).
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Only the map check and insert run under the lock; the observer is subscribed to the
        // reader after the lock is released.
        synchronized(this) {
            if (observers.containsKey(tag)) {
                // Registering a tag a second time without a forget in between throws instead of
                // replacing the existing observer.
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderStateObserver(reader, analytics).also {
                observers.put(tag, it)
            }
        }.register(eventsLoop)
    }

    override fun forget(tag: String) {
        // The entry is removed under the lock and unsubscribed outside it; an unknown tag yields
        // null, so the call does nothing.
        val unregister = synchronized(this) { observers.remove(tag) }

        unregister?.unregister()
    }

    class ReaderStateObserver(
        private val reader: Reader,
        private val analytics: Analytics
    ) {
        /**
         * Every observer starts in Initial and passes mutate along with it to the state holder.
         */
        private val state = MutableState.create<State>(State.Initial, ::mutate)

        /**
         * From Initial, an ScaChallenge entry goes straight to the verification state and anything
         * else goes to TransactionInitiated. From TransactionInitiated, only an ScaChallenge moves
         * it on. A verification flow that has already started ignores repeats, and a finished
         * approved or declined flow restarts at Initial.
         */
        fun reduce(
            current: State,
            readerState: TransactionsInitializer.State.Initialized
        ): State = when (current) {
            is State.Initial -> when (readerState.transaction.cardEntryStatus) {
                CardEntryStatus.ScaChallenge -> State.TransactionWithExtraVerificationInitiated(
                    readerState.transaction
                )

                else -> State.TransactionInitiated(readerState.transaction)
            }

            is State.TransactionInitiated -> when (readerState.transaction.cardEntryStatus) {
                CardEntryStatus.ScaChallenge -> State.TransactionWithExtraVerificationInitiated(
                    readerState.transaction
                )

                else -> current
            }

            is State.TransactionWithExtraVerificationInitiated -> current
            else -> State.Initial
        }

        /**
         * The current state is not consulted: any approval with an ScaChallenge entry becomes an
         * approved verification, and other approvals leave the state unchanged.
         */
        fun reduce(
            current: State,
            approved: TransactionReaderStates.Approved
        ): State = when (approved.transaction.cardEntryStatus) {
            CardEntryStatus.ScaChallenge -> State.TransactionWithExtraVerificationApproved(
                approved.transaction
            )

            else -> current
        }

        /**
         * During either initiated state, a decline counts as a verification decline whatever the
         * card entry status. From Initial, only an ScaChallenge decline does, and after a finished
         * flow nothing changes.
         */
        fun reduce(
            current: State,
            declined: TransactionReaderStates.Declined
        ): State = when (current) {
            is State.Initial -> when (declined.transaction.cardEntryStatus) {
                CardEntryStatus.ScaChallenge -> State.TransactionWithExtraVerificationDeclined(
                    declined.transaction,
                    declined.reason
                )

                else -> current
            }

            is State.TransactionWithExtraVerificationInitiated -> State.TransactionWithExtraVerificationDeclined(
                declined.transaction,
                declined.reason
            )

            is State.TransactionInitiated -> State.TransactionWithExtraVerificationDeclined(
                declined.transaction,
                declined.reason
            )

            else -> current
        }

        private val readerStateObserver: StateObserver<ReaderState> =
            object : StateObserver<ReaderState> {
                override fun onNext(obj: ReaderState) {
                    // The three transaction states are tested before the broader InTransaction
                    // branch, so if one of them also matches it, the earlier branch wins.
                    state.update { current ->
                        when (obj) {
                            is TransactionsInitializer.State.Initialized -> reduce(
                                current,
                                obj
                            )

                            is TransactionReaderStates.Approved -> reduce(
                                current,
                                obj
                            )

                            is TransactionReaderStates.Declined -> reduce(
                                current,
                                obj
                            )

                            is ReaderState.InTransaction -> current
                            // Any state outside a transaction resets the flow.
                            else -> State.Initial
                        }
                    }
                }
            }

        private fun dispatch(action: String, payload: JSONObject) {
            // Every event payload gets the SDK version field added just before it is sent.
            payload.put("sdkVersionV2", "2.38.2")
            val gdpEvent = Gdp.Event("Payments", "SCA", "Background", action, payload)

            analytics.dispatch(gdpEvent)
        }

        /**
         * Only three transitions emit events. For example, TransactionInitiated with id 7 followed
         * by TransactionWithExtraVerificationInitiated with id 7 sends InitiatedSCATransaction,
         * while reaching the verification state directly from Initial, or with a different id,
         * sends nothing.
         */
        internal fun mutate(old: State, new: State) = when {
            old is State.TransactionInitiated && new is State.TransactionWithExtraVerificationInitiated && old.transaction.id == new.transaction.id -> dispatch(
                "InitiatedSCATransaction",
                JSONObject().apply {
                    put(
                        "paymentSessionId",
                        new.transaction.id
                    )
                }
            )

            // Failed and completed events both require the previous state to be the
            // verification-initiated one.
            old is State.TransactionWithExtraVerificationInitiated && new is State.TransactionWithExtraVerificationDeclined -> dispatch(
                "FailedSCATransaction",
                JSONObject().apply {
                    put(
                        "paymentSessionId",
                        new.transaction.id
                    )
                    put(
                        "reason",
                        new.reason.toReasonDescription()
                    )
                }
            )

            old is State.TransactionWithExtraVerificationInitiated && new is State.TransactionWithExtraVerificationApproved -> dispatch(
                "CompletedSCATransaction",
                JSONObject().apply {
                    put(
                        "paymentSessionId",
                        new.transaction.id
                    )
                }
            )

            else -> Unit
        }

        /**
         * The reporter calls this once per tag, right after storing the observer, and calls
         * unregister from forget.
         */
        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }

    /**
     * These are plain classes rather than data classes, so mutate relates states through their
     * transaction ids instead of equality.
     */
    sealed class State {
        object Initial : State()
        class TransactionInitiated(val transaction: TransactionInfo) : State()
        class TransactionWithExtraVerificationInitiated(val transaction: TransactionInfo) : State()
        class TransactionWithExtraVerificationApproved(val transaction: TransactionInfo) : State()
        /**
         * Carries the decline reason so that the failed event can report its description.
         */
        class TransactionWithExtraVerificationDeclined(
            val transaction: TransactionInfo,
            val reason: TransactionFailureReason
        ) : State()
    }
}
