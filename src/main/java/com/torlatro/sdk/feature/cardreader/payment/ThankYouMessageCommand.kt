/*
 * Reader command that shows a translated thank-you message with a prompt for the given
 * transaction.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt

import java.util.UUID

sealed class ThankYouMessageCommand : ReaderCommand {

    class ShowThankYouMessage(val transactionId: UUID, val message: String, val readerPrompt: ReaderPrompt) : ThankYouMessageCommand()

}
