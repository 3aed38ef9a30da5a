package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

/**
 * Reader states of the remove-card step after an approval.
 */
internal interface RemoveCardState : ReaderState {
    val info: CardReaderInfo
    val stats: CardReaderStats
    val transaction: TransactionInfo

    interface WaitingCardStatus : RemoveCardState

    /**
     * The reader answered whether the card is still inserted.
     */
    interface CardStatus : RemoveCardState

    interface RemoveCardMessageShown : RemoveCardState

    interface ShownRemoveCardApprovedWithTip : RemoveCardState

    interface CardIsRemoved : RemoveCardState
}
