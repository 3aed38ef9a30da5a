/*
 * Three commands end the validation step: the transaction is validated with its approved payload,
 * fails with a reason, or starts over on the reader.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import java.util.UUID

/**
 * Commands of the validation step: the backend's final answer on the card's result.
 */
internal sealed class TransactionValidatorStateReaderCommand : ReaderCommand {
    /**
     * SetValidated and Failed name the transaction by id. Restart instead carries the whole
     * TransactionInfo it starts over with.
     */
    class SetValidated(val id: UUID, val payload: TransactionApprovedPayload) : TransactionValidatorStateReaderCommand() {
        override fun toString() = "SetValidated[$id]"
    }

    class Failed(val id: UUID, val reason: TransactionFailureReason) : TransactionValidatorStateReaderCommand() {
        override fun toString() = "ValidationFailed[$id]"
    }

    /**
     * The transaction starts over on the reader, for the given reason.
     */
    class Restart(val transaction: TransactionInfo, val failureReason: TransactionFailureReason) : TransactionValidatorStateReaderCommand() {
        override fun toString() = "ValidationRestart[${transaction.id}]"
    }
}
