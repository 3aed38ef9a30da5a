/*
 * Declares the states of transaction initialisation, each holding the backend context and the
 * transaction, and the command that answers an app selection. While the state is SelectExtApp, the
 * cardholder's pick goes back as a SelectExtApp command naming the transaction and the chosen app.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import java.util.UUID

/**
 * Starts the card transaction on the reader once the amount is final, and lets the cardholder pick
 * the card's payment application when the card has several.
 */
internal interface TransactionsInitializer : ReaderStateManager {

    interface State : ReaderState {
        /**
         * The conversation context of the backend for this transaction.
         */
        val context: String
        val transaction: TransactionInfo

        interface SelectExtApp : State {
            val apps: List<CardPaymentApp>
        }

        interface Initialized : State

        interface InitializationFailed : State
    }

    sealed class Command : ReaderCommand {
        class SelectExtApp(val transactionId: UUID, val appId: Int) : Command() {
            override fun toString() = "SelectExtApp[$transactionId]"
        }
    }
}
