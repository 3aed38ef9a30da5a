/*
 * Each prompt carries a fixed one-byte tag from 1 to 9, so changing a tag changes which prompt the
 * reader shows.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * A prompt the reader shows from its own screens; [tag] is the prompt's number in the display
 * command.
 */
enum class ReaderPrompt(val tag: Byte) {
    Hello(1),
    WaitingForAmount(2),
    PleaseWait(3),
    AmountTooLow(4),
    AmountTooHigh(5),
    PleaseSign(6),
    Approved(7),
    ApprovedRemoveCard(8),
    ThankYou(9),
}
