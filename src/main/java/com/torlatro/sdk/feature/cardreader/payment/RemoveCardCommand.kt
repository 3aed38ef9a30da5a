/*
 * Reader commands for the card-removal step after a payment: query card presence, show a
 * remove-card message and prompt, or mark the card removed, each tied to a transaction id.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt

import java.util.UUID

sealed class RemoveCardCommand : ReaderCommand {

    class GetCardStatus(val transactionId: UUID) : RemoveCardCommand()

    class ShowRemoveCardMessage(val transactionId: UUID, val message: String, val displayPrompt: ReaderPrompt) : RemoveCardCommand()

    class SetCardIsRemoved(val transactionId: UUID) : RemoveCardCommand()

}
