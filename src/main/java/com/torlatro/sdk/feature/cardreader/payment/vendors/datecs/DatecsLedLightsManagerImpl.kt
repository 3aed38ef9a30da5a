/*
 * Drives the LED lights of a Datecs card reader from payment transaction state through a small
 * reducer. Updates to the transaction list and to each transaction become Actions. action() folds
 * them into State through reduce, and mutate reacts to each move from old to new state by
 * switching the lights and re-subscribing the per-transaction observer. The lights are on while at
 * least one tracked transaction on a DatecsTouchV1 reader is in PresentCard. They go off once
 * every such id reaches Authorizing, LoadingReaders, Failed or Completed, or leaves the active
 * list. inject must be called before any updates arrive, since it registers the list observer.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsLedLightsManager.Action
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsLedLightsManager.State
import java.util.UUID

/**
 * ledLightsVisibilityChanger receives true when the lights should turn on and false when they
 * should turn off; eventsLoop is passed to every addObserver call in this class.
 */
internal class DatecsLedLightsManagerImpl(
    private val ledLightsVisibilityChanger: (Boolean) -> Unit,
    private val eventsLoop: EventsLoop
) : DatecsLedLightsManager {
    /**
     * Starts in Initial with no transactions; mutate is handed to the state holder in the shape of
     * an old-to-new callback.
     */
    private val state: MutableState<DatecsLedLightsManager.State> = MutableState.create(
        State.Initial,
        this::mutate
    )

    /**
     * Turns manager-level updates into TransactionsChanged; an Empty manager state becomes two
     * empty lists, so the reducers drop every tracked transaction. The finished list is carried
     * along, but no reducer reads it.
     */
    private val transactionsObserver: StateObserver<TransactionsManager.State> =
        object : StateObserver<TransactionsManager.State> {
            override fun onNext(value: TransactionsManager.State) {
                when (value) {
                    is TransactionsManager.State.Empty -> {
                        action(
                            Action.TransactionsChanged(
                                emptyList(),
                                emptyList()
                            )
                        )
                    }

                    is TransactionsManager.State.HasTransaction -> {
                        action(
                            Action.TransactionsChanged(
                                value.active,
                                value.finished
                            )
                        )
                    }
                }
            }
        }

    /**
     * One shared observer is attached to every tracked transaction, so the reducer can only tell
     * which transaction fired by the id inside the state it receives.
     */
    private val transactionObserver: StateObserver<Transaction.State> =
        object : StateObserver<Transaction.State> {
            override fun onNext(value: Transaction.State) {
                action(Action.TransactionChanged(value))
            }
        }

    /**
     * Until this runs the state stays Initial, because nothing else produces TransactionsChanged.
     */
    override fun inject(transactions: TransactionsManager) {
        transactions.state.addObserver(transactionsObserver, eventsLoop)
    }

    // Toggles the LED lights and keeps the per-transaction observers in sync with the tracked transactions.
    internal fun mutate(old: DatecsLedLightsManager.State, new: DatecsLedLightsManager.State) {
        // Only edges call the changer: a move from Visible to Visible with different leds, or from
        // Hidden to Hidden, leaves the lights alone.
        if (old !is State.LedLightsVisible && new is State.LedLightsVisible) {
            ledLightsVisibilityChanger(true);
        }
        if (old is State.LedLightsVisible && new !is State.LedLightsVisible) {
            ledLightsVisibilityChanger(false);
        }
        // Initial tracks nothing, so it counts as an empty list on either side of the diff below.
        val oldTransactions = when (old) {
            is State.Initial -> emptyList()
            is State.LedLightsHidden -> old.transactions
            is State.LedLightsVisible -> old.transactions
        }
        // The two lists are compared by equality: transactions that disappeared lose the shared
        // observer and new ones gain it, so per-transaction updates arrive only for transactions
        // in the current list.
        val newTransactions = when (new) {
            is State.Initial -> emptyList()
            is State.LedLightsHidden -> new.transactions
            is State.LedLightsVisible -> new.transactions
        }

        (oldTransactions.filter { !newTransactions.contains(it) }).forEach { removed ->
            removed.state.removeObserver(transactionObserver)

        }

        (newTransactions.filter { !oldTransactions.contains(it) }).forEach { added ->
            added.state.addObserver(transactionObserver, eventsLoop)
        }
    }

    /**
     * Dispatches on the current state's subtype; the smart cast picks one of the private overloads
     * below.
     */
    internal fun reduce(
        state: DatecsLedLightsManager.State,
        action: DatecsLedLightsManager.Action
    ): DatecsLedLightsManager.State =
        when (state) {
            is State.Initial -> reduce(state, action)
            is State.LedLightsHidden -> reduce(state, action)
            is State.LedLightsVisible -> reduce(state, action)
        }

    /**
     * In Initial no transaction observer has been attached yet, so a TransactionChanged here is
     * treated as impossible and throws.
     */
    private fun reduce(
        current: DatecsLedLightsManager.State.Initial,
        action: DatecsLedLightsManager.Action
    ): State.LedLightsHidden =
        when (action) {
            is Action.TransactionChanged -> throw AssertionError("Unexpected in state $current")
            is Action.TransactionsChanged -> State.LedLightsHidden(action.active)
        }

    private fun reduce(
        current: DatecsLedLightsManager.State.LedLightsHidden,
        action: DatecsLedLightsManager.Action
    ): DatecsLedLightsManager.State =
        when (action) {
            is Action.TransactionsChanged -> State.LedLightsHidden(action.active)
            is Action.TransactionChanged -> {
                // Only PresentCard on a DatecsTouchV1 reader turns the lights on, starting the
                // leds list with that transaction's id; other reader models and other states keep
                // the current state.
                when (val transactionState = action.state) {
                    is Transaction.State.PresentCard -> {
                        if (transactionState.readerInfo.model == ReaderModel.DatecsTouchV1) {
                            State.LedLightsVisible(
                                current.transactions,
                                listOf(transactionState.info.id)
                            )
                        } else
                            current
                    }

                    else -> current
                }
            }
        }

    private fun reduce(
        current: DatecsLedLightsManager.State.LedLightsVisible,
        action: DatecsLedLightsManager.Action
    ): DatecsLedLightsManager.State =
        when (action) {
            is Action.TransactionsChanged -> {
                // Keeps only the led ids whose transaction is still active. Example: leds [A, B]
                // with active [B, C] gives [B]; active [C] gives an empty list, so the state drops
                // to Hidden and the lights go off.
                val leds = current.leds.mapNotNull { ledsId ->
                    action.active.firstOrNull { transaction -> transaction.id == ledsId }?.id
                }
                if (leds.isEmpty()) State.LedLightsHidden(action.active)
                else State.LedLightsVisible(action.active, leds)
            }

            is Action.TransactionChanged -> {
                // Authorizing, LoadingReaders, Failed and Completed each release this
                // transaction's id through toState; any other state leaves the lights as they are.
                when (val transactionState = action.state) {
                    is Transaction.State.PresentCard -> {
                        if (transactionState.readerInfo.model == ReaderModel.DatecsTouchV1)
                            // plus appends even if the id is already present; toState later
                            // removes every copy of it.
                            State.LedLightsVisible(current.transactions, current.leds.plus(transactionState.info.id))
                        else
                            current
                    }

                    is Transaction.State.Authorizing -> toState(
                        current.leds,
                        transactionState.info.id,
                        current.transactions
                    )

                    is Transaction.State.LoadingReaders -> toState(
                        current.leds,
                        transactionState.info.id,
                        current.transactions
                    )

                    is Transaction.State.Failed -> toState(
                        current.leds,
                        transactionState.info.id,
                        current.transactions
                    )

                    is Transaction.State.Completed -> toState(
                        current.leds,
                        transactionState.info.id,
                        current.transactions
                    )

                    else -> current
                }
            }
        }

    /**
     * Every Action passes through here. The reducer runs inside state.update on the current value,
     * and both the old and the next state are logged under the DatecsLedLightsManager tag.
     */
    private fun action(action: DatecsLedLightsManager.Action) {
        val state = state
        state.update {
            val next = reduce(it, action)
            Log.get("DatecsLedLightsManager").d("State: $it -> $next: Action: $action")
            next
        }
    }

    /**
     * Removes the given id from leds and falls back to Hidden when none remain. Example: leds [A,
     * B] with remove A gives Visible with [B]; leds [A] with remove A gives Hidden with the same
     * transactions.
     */
    private fun toState(
        leds: List<UUID>,
        remove: UUID,
        transactions: List<Transaction>
    ): State {
        val newLeds = leds.filter { it != remove }
        return if (newLeds.isEmpty()) State.LedLightsHidden(transactions)
        else State.LedLightsVisible(transactions, newLeds)
    }
}
