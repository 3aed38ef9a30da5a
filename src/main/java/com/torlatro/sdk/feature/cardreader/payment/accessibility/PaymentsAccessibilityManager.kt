/*
 * Declares the accessibility manager contract and the values it works with. State is either
 * Initial, or one of Initializing, NotActive, Silence and Speaking, each carrying the tracked
 * transactions, with Silence and Speaking also holding the chosen mode and its config. Action
 * carries transaction updates, and Step names the payment moments that get a message. The create
 * factory returns a PaymentsAccessibilityManagerImpl bound to a context, delegate and events loop,
 * and inject supplies the TransactionsManager after construction.
 */
package com.torlatro.sdk.feature.cardreader.payment.accessibility

import android.content.Context
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType

/**
 * This class receives acts on transactions changes and
 * makes a choice wathever or not to use Speech Accessibility
 */
internal interface PaymentsAccessibilityManager {
    /**
     * Nullable, so readers must handle a missing delegate.
     */
    val delegate: PaymentsAccessibilityDelegate?

    /**
     * Injects the [TransactionsManager] into the accessibility manager.
     */
    fun inject(transactions: TransactionsManager)

    sealed class State {
        object Initial : State() {
            override fun toString(): String = "Initial"
        }

        class Initializing(val transactions: List<Transaction>) : State() {
            /**
             * Like the other states' toString, this prints only the transaction count, so logging
             * a state never lists transaction contents.
             */
            override fun toString(): String = "Initializing(${transactions.size})"
        }

        class NotActive(val transactions: List<Transaction>) : State() {
            override fun toString(): String = "NotActive(${transactions.size})"
        }

        class Silence(
            val transactions: List<Transaction>,
            val mode: AccessibilityModeType,
            val config: AccessibilityModeConfig
        ) : State() {
            override fun toString(): String = "Silence(${transactions.size})"
        }

        // Adds the id and text of the message being announced to everything Silence holds.
        class Speaking(
            val transactions: List<Transaction>,
            val mode: AccessibilityModeType,
            val config: AccessibilityModeConfig,
            val messageId: Long,
            val message: CharSequence,
        ) : State() {
            override fun toString(): String = "Speaking(${transactions.size})"
        }
    }

    sealed class Action {
        class TransactionsChanged(val active: List<Transaction>, val finished: List<Transaction>) : Action() {
            override fun toString(): String = "TransactionsChanged(${active.size}, ${finished.size})"
        }

        class TransactionChanged(val state: Transaction.State) : Action() {
            override fun toString(): String = "TransactionChanged($state)"
        }
    }

    /**
     * Every Step has an entry in SPEECH_MODE_MESSAGES, but only some have one in
     * HIGHCONTRAST_MODE_MESSAGES.
     */
    enum class Step {
        WaitingForCard,
        TryAnotherCard,
        PresentChip,
        ConfirmOnDevice,
        SelectApp,
        CardRead,
        Authorizing,
        WrongPin,
        LastPinAttempt,
        Approved,
        ApprovedWithTip,
        SignatureNoChip,
        SignatureChip,
        RemoveCard,
        Declined,
        Canceled,
        SelectPercentageTipping,
    }
    companion object {
        fun create(context: Context, delegate: PaymentsAccessibilityDelegate, eventsLoop: EventsLoop): PaymentsAccessibilityManager = PaymentsAccessibilityManagerImpl(context, delegate, eventsLoop)
    }
}
