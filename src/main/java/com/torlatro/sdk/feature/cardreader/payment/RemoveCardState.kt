/*
 * Marks the reader states of the remove-card step after an approval.
 */
package com.torlatro.sdk.feature.cardreader.payment

/**
 * Reader states of the remove-card step after an approval.
 */
internal interface RemoveCardState : TransactionReaderStates {
    /**
     * Every sub-state carries the configuration and the approved payload, so the approval is kept
     * until the card is out.
     */
    val transactionConfig: TransactionConfig
    val payload: TransactionApprovedPayload

    interface WaitingCardStatus : RemoveCardState

    /**
     * The reader answered whether the card is still inserted.
     */
    interface CardStatus : RemoveCardState

    interface RemoveCardMessageShown : RemoveCardState

    interface ShownRemoveCardApprovedWithTip : RemoveCardState

    interface CardIsRemoved : RemoveCardState
}
