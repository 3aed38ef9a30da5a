/*
 * Locks the system UI while at least one tracked transaction is preparing on a DatecsTouchV1
 * reader, and unlocks it once none remain. List updates from the TransactionsManager and state
 * updates from each transaction arrive on the events loop as actions. The reducers fold each
 * action into a new State. mutate, which is handed to MutableState, compares old and new states:
 * it calls lockUi or unlockUi only on the edges and moves the shared per-transaction observer to
 * the transactions the new state holds. inject must run before anything else, because Initial only
 * accepts a transactions update.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.SystemUiLocker.Action
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.SystemUiLocker.Action.TransactionChanged
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.SystemUiLocker.Action.TransactionsChanged
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.SystemUiLocker.State
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.SystemUiLocker.State.Initial
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.SystemUiLocker.State.UiLocked
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.SystemUiLocker.State.UiNotLocked
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.UUID

internal class SystemUiLockerImpl(
    private val systemUi: SystemUi,
    private val eventsLoop: EventsLoop
) : SystemUiLocker {
    /**
     * The state starts as Initial, and mutate is registered to receive each old/new pair produced
     * by update.
     */
    private val state = MutableState.create<SystemUiLocker.State>(Initial, ::mutate)

    /**
     * An Empty manager state is turned into two empty lists, so the UiLocked reducer prunes every
     * lock and drops the per-transaction observers.
     */
    private val transactionsObserver = object : StateObserver<TransactionsManager.State> {
        override fun onNext(value: TransactionsManager.State) {
            when (value) {
                is TransactionsManager.State.Empty -> action(TransactionsChanged(emptyList(), emptyList()))
                is TransactionsManager.State.HasTransaction -> action(TransactionsChanged(value.active, value.finished))
            }
        }
    }

    /**
     * One observer instance is shared by all tracked transactions, and mutate attaches or detaches
     * it as the tracked list changes.
     */
    private val transactionObserver = object : StateObserver<Transaction.State> {
        override fun onNext(value: Transaction.State) {
            action(TransactionChanged(value))
        }
    }

    override fun inject(transactions: TransactionsManager) {
        transactions.state.addObserver(transactionsObserver, eventsLoop)
    }

    /**
     * Only a list update can leave Initial, because no per-transaction observer is attached until
     * a list has produced a new state.
     */
    private fun reduce(current: Initial, action: Action): UiNotLocked = when (action) {
        is TransactionChanged -> throw AssertionError("Unexpected in state $current")
        is TransactionsChanged -> UiNotLocked(action.active)
    }

    private fun reduce(current: UiNotLocked, action: Action): State = when (action) {
        is TransactionsChanged -> UiNotLocked(action.active)
        is TransactionChanged -> when (val changedState = action.state) {
            is Transaction.State.Preparing ->
                if (changedState.readerInfo.model == ReaderModel.DatecsTouchV1)
                    UiLocked(current.transactions, listOf(changedState.info.id))
                else
                    current
            else -> current
        }
    }

    private fun reduce(current: UiLocked, action: Action): State = when (action) {
        is TransactionsChanged -> {
            // Keeps only locks whose transaction is still active. For example, locks [A, B] with
            // active [B, C] leave [B], so finished transactions release their locks.
            val locks = current.locks.filter { lock -> action.active.any { it.id == lock } }

            if (locks.isEmpty())
                UiNotLocked(action.active)
            else
                UiLocked(action.active, locks)
        }
        is TransactionChanged -> when (val changedState = action.state) {
            is Transaction.State.LoadingReaders -> current.locks.toState(changedState.info.id, current.transactions)
            is Transaction.State.Failed -> current.locks.toState(changedState.info.id, current.transactions)
            is Transaction.State.Completed -> current.locks.toState(changedState.info.id, current.transactions)
            is Transaction.State.Preparing ->
                if (changedState.readerInfo.model == ReaderModel.DatecsTouchV1)
                    // The locks form a list, so the same id can appear twice. Both toState and the
                    // filter above drop every copy of it.
                    UiLocked(current.transactions, current.locks + changedState.info.id)
                else
                    current
            else -> current
        }
    }

    /**
     * Removes every occurrence of remove and keeps the previous transactions list. For example,
     * [A, B] minus A gives UiLocked([B]), and [B] minus B gives UiNotLocked.
     */
    private fun List<UUID>.toState(remove: UUID, transactions: List<Transaction>) =
        filterNot { it == remove }.let { locks ->
            if (locks.isEmpty())
                UiNotLocked(transactions)
            else
                UiLocked(transactions, locks)
        }

    /**
     * Reduces inside state.update so the transition goes through MutableState and mutate, and logs
     * each old -> new step together with its action.
     */
    private fun action(action: Action) = state.update { old ->
        reduce(old, action)
            .also { Log.get("SystemUiLocker").d("State: $old -> $it: Action: $action") }
    }

    internal fun mutate(old: State, state: State) {
        val wasLocked = old is UiLocked

        // Moving from one UiLocked to another, such as when a lock is added, calls neither lockUi
        // nor unlockUi.
        if (!wasLocked && state is UiLocked)
            systemUi.lockUi()

        if (wasLocked && state !is UiLocked)
            systemUi.unlockUi()

        // Shadows the parameter with the transactions list of the previous state.
        val old = when (old) {
            is Initial -> emptyList()
            is UiLocked -> old.transactions
            is UiNotLocked -> old.transactions
        }

        val new = when (state) {
            is Initial -> emptyList()
            is UiLocked -> state.transactions
            is UiNotLocked -> state.transactions
        }

        // Observe only the transactions that are currently tracked
        old.minus(new).forEach { it.state.removeObserver(transactionObserver) }
        // Transactions present in both lists keep the observer they already have, so it is never
        // added twice.
        new.minus(old).forEach { it.state.addObserver(transactionObserver, eventsLoop) }
    }

    /**
     * Dispatches on the current state to the matching overload. Each overload handles both action
     * types.
     */
    internal fun reduce(current: State, action: Action) = when (current) {
        is Initial -> reduce(current, action)
        is UiNotLocked -> reduce(current, action)
        is UiLocked -> reduce(current, action)
    }
}
