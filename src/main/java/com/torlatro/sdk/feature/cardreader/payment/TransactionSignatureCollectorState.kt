package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import java.util.UUID

/**
 * Reader states while the cardholder's signature is collected on the device.
 */
internal interface TransactionSignatureCollectorState : ReaderState {
    val transaction: TransactionInfo

    interface Collecting : TransactionSignatureCollectorState

    interface Collected : TransactionSignatureCollectorState {
        val info: CardReaderInfo
        val signature: Signature
        val transactionConfig: TransactionConfig
        val payload: TransactionApprovedPayload
        val isDetachedFromReader: Boolean
    }

    interface Canceled : TransactionSignatureCollectorState
}

internal sealed class TransactionSignatureCollectorReaderCommand : com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand {
    class Failed(val transactionId: UUID, val reason: TransactionFailureReason) : TransactionSignatureCollectorReaderCommand() {
        override fun toString() = "SignatureFailed[$transactionId]"
    }
}
