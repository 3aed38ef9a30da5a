/*
 * Reader states of on-device signature collection, each carrying the backend conversation, plus a
 * command that reports the collection failed for a transaction id.
 */
package com.torlatro.sdk.feature.cardreader.payment

import java.util.UUID

/**
 * Reader states while the cardholder's signature is collected on the device.
 */
internal interface TransactionSignatureCollectorState : TransactionReaderStates {
    val transactionConfig: TransactionConfig

    interface Collecting : TransactionSignatureCollectorState

    /**
     * Holds the signature together with the approved payload and the detachment flag, the same
     * values Approved carries.
     */
    interface Collected : TransactionSignatureCollectorState {
        val signature: Signature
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
