/*
 * Declares the reader states and commands for the installment step of a card transaction: waiting
 * for a choice, a chosen option, and the commands that start the wait, report a choice, fail, or
 * continue with the final amount.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import java.util.UUID

internal interface InstallmentManager : ReaderStateManager {
    interface State : TransactionReaderStates.SelectingInstallment {
        interface WaitingForInstallment : InstallmentManager.State
        /**
         * InstallmentSelected extends TransactionReaderStates directly rather than
         * InstallmentManager.State, so it is not a SelectingInstallment state.
         */
        interface InstallmentSelected : TransactionReaderStates {
            val option: InstallmentOption
        }
    }

    sealed class Command : ReaderCommand {
        class WaitForInstallment(
            val id: UUID,
            val options: List<InstallmentOption>,
            val message: String,
            val readerPrompt: ReaderPrompt,
        ) : Command()

        class SetFinalAmount(val transaction: TransactionInfo) : Command()
        class Failed(val transactionId: UUID, val reason: TransactionFailureReason) : Command()
        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Command()
    }
}
