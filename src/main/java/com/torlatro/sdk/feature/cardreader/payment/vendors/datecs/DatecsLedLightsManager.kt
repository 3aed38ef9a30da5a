/*
 * Declares the contract of the touch reader's LED manager as a small state machine. Actions report
 * changes to the list of transactions or to one transaction's state, and the three State cases
 * record whether the lights are off or on and which transactions are tracked. The (Boolean) ->
 * Unit passed at creation switches the lights. inject supplies the TransactionsManager whose
 * changes feed the actions, and the companion builds the implementation on a given events loop.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import java.util.UUID

/**
 * Turns the LED lights of a touch reader on while one of its transactions waits for a card, and off
 * once no transaction does.
 */
internal interface DatecsLedLightsManager {
    /**
     * The companion is the factory, so DatecsLedLightsManager(changer, loop) builds a
     * DatecsLedLightsManagerImpl.
     */
    companion object : ((Boolean) -> Unit, EventsLoop) -> DatecsLedLightsManager {
        override fun invoke(ledLightsVisibilityChanger: (Boolean) -> Unit, loop: EventsLoop): DatecsLedLightsManager =
            DatecsLedLightsManagerImpl(ledLightsVisibilityChanger, loop)
    }

    fun inject(transactions: TransactionsManager)

    sealed class State {
        object Initial : State() {
            override fun toString() = "Initial"
        }

        class LedLightsHidden(val transactions: List<Transaction>) : State() {
            override fun toString() = "LedLightsHidden(${transactions.size})"
        }

        /**
         * [leds] are the ids of the transactions that keep the lights on.
         */
        class LedLightsVisible(val transactions: List<Transaction>, val leds: List<UUID>) : State() {
            override fun toString() = "LedLightsVisible(${transactions.size}, ${leds.size})"
        }
    }

    sealed class Action {
        /**
         * Active and finished transactions come as separate lists, so one that has just finished
         * can be told apart from one still running.
         */
        class TransactionsChanged(val active: List<Transaction>, val finished: List<Transaction>) : Action() {
            override fun toString() = "TransactionsChanged(${active.size}, ${finished.size})"
        }

        class TransactionChanged(val state: Transaction.State) : Action() {
            override fun toString() = "TransactionChanged($state)"
        }
    }
}
