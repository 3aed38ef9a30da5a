/*
 * Defines the UI-locker contract and the states and actions it works with. Calling the companion
 * creates a `SystemUiLockerImpl` from a `SystemUi` and an events loop, and `inject` hands it a
 * transactions manager. States run from `Initial`, to `UiNotLocked` with transactions, to
 * `UiLocked`, which also holds lock UUIDs. Actions carry either active and finished transaction
 * lists, or a single transaction state.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import java.util.UUID

internal interface SystemUiLocker {
    /**
     * Because the companion implements the function type, `SystemUiLocker(systemUi, loop)` reads
     * as a constructor call, and the companion itself can be passed wherever such a factory is
     * expected.
     */
    companion object : (SystemUi, EventsLoop) -> SystemUiLocker {
        override fun invoke(systemUi: SystemUi, loop: EventsLoop): SystemUiLocker = SystemUiLockerImpl(systemUi, loop)
    }

    fun inject(transactions: TransactionsManager)

    sealed class State {
        object Initial : State() {
            override fun toString() = "Initial"
        }

        class UiNotLocked(val transactions: List<Transaction>) : State() {
            /**
             * `toString` reports only list sizes, not the transactions themselves.
             */
            override fun toString() = "UiNotLocked(${transactions.size})"
        }

        class UiLocked(val transactions: List<Transaction>, val locks: List<UUID>) : State() {
            override fun toString() = "UiLocked(${transactions.size}, ${locks.size})"
        }
    }

    sealed class Action {
        class TransactionsChanged(val active: List<Transaction>, val finished: List<Transaction>) : Action() {
            override fun toString() = "TransactionsChanged(${active.size}, ${finished.size})"
        }

        class TransactionChanged(val state: Transaction.State) : Action() {
            override fun toString() = "TransactionChanged($state)"
        }
    }
}
