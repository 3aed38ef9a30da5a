/*
 * Defines the reader-state contract for payment prompts during the preparing phase: a
 * MessageFromReader state carrying one of three message types, and a ContinueTransaction command.
 * The companion acts as a function from EventsLoop to a TransactionPaymentMessagesManagerImpl, so
 * the companion itself can be passed wherever such a factory is expected.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager

internal interface TransactionPaymentMessagesManager : ReaderStateManager {
    enum class MessageType {
        InsertCard, UseAnotherCard, OnDeviceCVMRequired
    }

    /**
     * Extends the Preparing reader state, so these states are reported while a transaction is
     * preparing.
     */
    interface State : TransactionReaderStates.Preparing {

        interface MessageFromReader : State {
            val message: MessageType
        }
    }

    companion object : (EventsLoop) -> TransactionPaymentMessagesManager {
        override operator fun invoke(loop: EventsLoop): TransactionPaymentMessagesManager =
            TransactionPaymentMessagesManagerImpl(loop)
    }

    sealed class Command : ReaderCommand {
        class ContinueTransaction(val transaction: TransactionInfo) : Command() {
            /**
             * Logs show only the command name, not the transaction info.
             */
            override fun toString() = "ContinueTransaction"
        }
    }
}
