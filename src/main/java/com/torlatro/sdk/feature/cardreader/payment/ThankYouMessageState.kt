/*
 * Marks the reader state in which the final thank-you message is shown for a transaction.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

/**
 * Reader states of the thank-you message at the end of a payment.
 */
internal interface ThankYouMessageState : ReaderState {
    val transaction: TransactionInfo

    interface ThankYouMessageShown : ThankYouMessageState
}
