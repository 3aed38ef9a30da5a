/*
 * Two reader commands about an approved transaction's message, each keyed by the transaction's
 * UUID.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import java.util.UUID

/**
 * Sealed, so a when over these commands needs no else branch.
 */
sealed class TransactionApprovedMessageCommand : ReaderCommand {
    class ShowApprovedMessage(
        val transactionId: UUID,
        val message: String,
        val readerPrompt: ReaderPrompt,
    ) : TransactionApprovedMessageCommand()

    /**
     * Carries only the transaction id, with no message text or prompt.
     */
    class SetApprovedMessageShown(
        val transactionId: UUID,
    ) : TransactionApprovedMessageCommand()
}
