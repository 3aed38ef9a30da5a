/*
 * Two reader states bracket the approval message, while it is shown and after it; both expose the
 * transaction and its backend configuration.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

/**
 * Reader states of the approval message.
 */
internal interface TransactionApprovedMessageState : ReaderState {
    val transaction: TransactionInfo
    val transactionConfig: TransactionConfig

    interface ShowingApprovedMessage : TransactionApprovedMessageState

    interface ApprovedMessageShown : TransactionApprovedMessageState
}
