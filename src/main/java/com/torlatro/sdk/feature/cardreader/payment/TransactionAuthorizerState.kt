package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand

/**
 * Every authorizer state is also a TransactionReaderStates.Authorizing state. Because the
 * hierarchy is sealed, a `when` over these states can be exhaustive.
 */
internal sealed interface TransactionAuthorizerState : TransactionReaderStates.Authorizing {
    sealed interface Batch : TransactionAuthorizerState {
        val results: List<ByteArray>
        val commands: List<ParametrisedCommand>
        val approvedPayload: TransactionApprovedPayload
        val declinedPayload: TransactionDeclinedPayload
    }

    sealed interface Required : TransactionAuthorizerState {
        /**
         * Nullable, so code reading a Required state has to handle the case where no response is
         * present.
         */
        val response: List<ByteArray>? get
    }

    sealed interface OfflineAuthFinishing : TransactionAuthorizerState {
        val onlineAuthEvent: List<ByteArray>
    }

    /**
     * The raw onlineAuthEvent stays next to the parsed result, so the event is still available
     * when result is null.
     */
    sealed interface OfflineParseOnlineAuthEventDone : TransactionAuthorizerState {
        val result: OfflineReceiptData?
        val onlineAuthEvent: List<ByteArray>
    }

    sealed interface OfflineAuthFinished : TransactionAuthorizerState {
        val onlineAuthEvent: List<ByteArray>
    }

    sealed interface OfflineTxCompleted : TransactionAuthorizerState {
        val onlineAuthEvent: List<ByteArray>
    }

    sealed interface OfflineTxCompleteFailed : TransactionAuthorizerState {
        val onlineAuthEvent: List<ByteArray>
    }

    sealed interface BatchDone : TransactionAuthorizerState

    sealed interface FastContactlessRequestSent : TransactionAuthorizerState

    sealed interface FastContactlessCommandFailed : TransactionAuthorizerState

    /**
     * The on-hold, approved and declined fast-contactless states all carry isDetachedFromReader,
     * so it survives each transition between them.
     */
    sealed interface FastContactlessApproveOnHold : TransactionAuthorizerState {
        val approvedPayload: TransactionApprovedPayload
        val isDetachedFromReader: Boolean
    }

    sealed interface FastContactlessDeclinedOnHold : TransactionAuthorizerState {
        val declinedPayload: TransactionDeclinedPayload
        val isDetachedFromReader: Boolean
    }

    sealed interface FastContactlessDisplayApprovedMessageFailed : TransactionAuthorizerState {
        val approvedPayload: TransactionApprovedPayload
    }

    sealed interface FastContactlessApproved : TransactionAuthorizerState {
        val approvedPayload: TransactionApprovedPayload
        val isDetachedFromReader: Boolean
    }

    sealed interface FastContactlessDeclined : TransactionAuthorizerState {
        val declinedPayload: TransactionDeclinedPayload
        val isDetachedFromReader: Boolean
    }
}
