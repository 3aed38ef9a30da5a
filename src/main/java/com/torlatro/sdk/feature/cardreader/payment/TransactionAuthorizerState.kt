/*
 * Declares the states an authorization step can be in: a batch of reader commands with raw byte
 * results and possible approved or declined payloads, an offline completion path that carries the
 * online auth event bytes, and a fast contactless path whose approved or declined outcome can be
 * held. Each nested contract only lists read-only properties, so the implementing type supplies
 * all data. Because every nested interface extends TransactionAuthorizerState, a check for
 * Authorizing matches each of them.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand

/**
 * Every authorizer state is also a TransactionReaderStates.Authorizing state. The reader's own
 * states implement them.
 */
internal interface TransactionAuthorizerState : TransactionReaderStates.Authorizing {
    /**
     * Both payloads are nullable, so a batch state can exist with neither outcome known yet.
     */
    interface Batch : TransactionAuthorizerState {
        val results: List<ByteArray>
        val commands: List<ParametrisedCommand>
        val approvedPayload: TransactionApprovedPayload?
        val declinedPayload: TransactionDeclinedPayload?
    }

    interface Required : TransactionAuthorizerState {
        /**
         * Only a getter is declared, and a null response means no reader response is held.
         */
        val response: List<ByteArray>? get
    }

    interface OfflineAuthFinishing : TransactionAuthorizerState {
        val onlineAuthEvent: List<ByteArray>
    }

    interface OfflineParseOnlineAuthEventDone : TransactionAuthorizerState {
        /**
         * result is nullable, so parsing can yield no receipt data while the raw event bytes are
         * still kept.
         */
        val result: OfflineReceiptData?
        val onlineAuthEvent: List<ByteArray>
    }

    interface OfflineAuthFinished : TransactionAuthorizerState {
        val onlineAuthEvent: List<ByteArray>
    }

    interface OfflineTxCompleted : TransactionAuthorizerState {
        val onlineAuthEvent: List<ByteArray>
    }

    interface OfflineTxCompleteFailed : TransactionAuthorizerState {
        val onlineAuthEvent: List<ByteArray>
    }

    interface BatchDone : TransactionAuthorizerState

    interface FastContactlessRequestSent : TransactionAuthorizerState

    interface FastContactlessCommandFailed : TransactionAuthorizerState

    /**
     * The on-hold, approved and declined fast contactless states each pair one payload with
     * isDetachedFromReader; the display-failed state keeps only the approved payload.
     */
    interface FastContactlessApproveOnHold : TransactionAuthorizerState {
        val approvedPayload: TransactionApprovedPayload
        val isDetachedFromReader: Boolean
    }

    interface FastContactlessDeclinedOnHold : TransactionAuthorizerState {
        val declinedPayload: TransactionDeclinedPayload
        val isDetachedFromReader: Boolean
    }

    interface FastContactlessDisplayApprovedMessageFailed : TransactionAuthorizerState {
        val approvedPayload: TransactionApprovedPayload
    }

    interface FastContactlessApproved : TransactionAuthorizerState {
        val approvedPayload: TransactionApprovedPayload
        val isDetachedFromReader: Boolean
    }

    interface FastContactlessDeclined : TransactionAuthorizerState {
        val declinedPayload: TransactionDeclinedPayload
        val isDetachedFromReader: Boolean
    }
}
