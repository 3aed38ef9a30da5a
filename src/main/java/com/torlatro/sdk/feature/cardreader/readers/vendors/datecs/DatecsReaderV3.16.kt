package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import java.util.UUID

/**
 * The class body holds only the nested action and error types.
 */
class DatecsReaderV3 : DatecsReader, MultiTransportReader {

    // Actions accepted by the reader's state handling
    sealed class Action {
        class TransactionAuthorizerParseOfflineOnlineAuth(
            val id: UUID,
            val onlineAuthEvent: List<ByteArray>,
        ) : Action() {

            /**
             * toString names only the id, so logging this action never prints the onlineAuthEvent
             * byte arrays.
             */
            override fun toString() = "TransactionAuthorizerParseOfflineOnlineAuth[$id]"
        }

        class SetTransactionValidated(
            val id: UUID,
            val payload: TransactionApprovedPayload,
        ) : Action() {

            /**
             * Only the id is printed; the approval payload stays out of log output.
             */
            override fun toString() = "SetTransactionValidated[$id]"
        }

        class SetValidationFailed(val id: UUID, val reason: TransactionFailureReason) :
            Action() {

            override fun toString() = "SetValidationFailed[$id]"
        }

        /**
         * failureReason may be null. toString reads transaction.id, so it needs a transaction
         * instance.
         */
        class TransactionValidationRestart(
            val transaction: TransactionInfo,
            val failureReason: TransactionFailureReason?,
        ) : Action() {

            override fun toString() = "TransactionValidationRestart[${transaction.id}]"
        }

        class TransactionRequireSignature(
            val id: UUID,
            val message: String,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload,
            val readerPrompt: ReaderPrompt
        ) : Action() {

            override fun toString() = "TransactionRequireSignature[$id]"
        }

        class TransactionSignatureCollected(
            val id: UUID,
            val signature: Signature,
        ) : Action() {

            /**
             * Only the id is printed; the collected signature is never written to logs through
             * toString.
             */
            override fun toString() = "TransactionSignatureCollected[$id]"
        }

        class TransactionSignatureFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
        ) : Action() {

            override fun toString() = "TransactionSignatureFailed[$id]"
        }

        class GetCardStatus(val transactionId: UUID) : Action() {

            override fun toString() = "GetCardStatus[$transactionId]"
        }

        class ShowRemoveCardMessage(val command: RemoveCardCommand.ShowRemoveCardMessage) :
            Action() {

            override fun toString() = "ShowRemoveCardMessage"
        }

        class RemoveCard(val transactionId: UUID) : Action() {

            override fun toString() = "RemoveCard[$transactionId]"
        }

        class ShowApprovedMessage(
            val transactionId: UUID,
            val message: String,
            val readerPrompt: ReaderPrompt
        ) :
            Action() {

            override fun toString() = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShown(val transactionId: UUID) :
            Action() {

            override fun toString() = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessage(
            val transactionId: UUID,
            val message: String,
            val readerPrompt: ReaderPrompt
        ) :
            Action() {

            override fun toString() = "ShowThankYouMessage[$transactionId]"
        }

        /**
         * readerPrompt is nullable here, unlike in ShowApprovedMessage and ShowThankYouMessage.
         */
        class ShowPaymentCanceledMessage(
            val transactionId: UUID,
            val message: String,
            val readerPrompt: ReaderPrompt?
        ) :
            Action() {

            override fun toString() = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransaction(val transactionId: UUID) : Action() {

            override fun toString() = "CompleteTransaction[$transactionId]"
        }

        /**
         * Callers that omit showFailureMessage get true.
         */
        class CancelTransaction(
            val transactionId: UUID,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean = true
        ) : Action() {

            override fun toString() = "CancelTransaction[$transactionId]"
        }

        /**
         * Actions that carry no data are objects, so a single shared instance is used and equality
         * falls back to identity.
         */
        object StopTransaction : Action() {

            override fun toString() = "StopTransaction"
        }

        class SetUpdating(val message: String, val readerPrompt: ReaderPrompt) :
            Action() {

            override fun toString() = "SetUpdating"
        }

        class UpdateRunCommand(
            val command: ParametrisedCommand.Builder,
        ) : Action() {

            override fun toString() = "UpdateRunCommand"
        }

        class UpdateSetInProgress(
            val commands: List<ParametrisedCommand>,
            val context: DatecsSoftwareUpdater.UpdateContext,
        ) : Action() {

            /**
             * toString leaves out the command list and context, so the log line stays the same
             * length for any batch size.
             */
            override fun toString() = "UpdateSetInProgress"
        }

        class UpdateSetFailed(val error: UpdateReaderError) : Action() {

            override fun toString() = "UpdateSetFailed"
        }

        object UpdateSetBatch : Action() {

            override fun toString() = "UpdateSetBatch"
        }

        object UpdateRestart : Action() {

            override fun toString() = "UpdateRestart"
        }

        class UpdateSetRebooting(
            val command: ParametrisedCommand.Builder,
        ) : Action() {

            override fun toString() = "UpdateSetRebooting"
        }

        object UpdateReconnect : Action() {

            override fun toString() = "UpdateReconnect"
        }

        object UpdateRebootTimeout : Action() {

            override fun toString() = "UpdateRebootTimeout"
        }
    }

    /**
     * This extends AssertionError, which is an Error and not an Exception, so a catch of Exception
     * does not stop it. The message is built from the state and from the action's toString, which
     * holds at most an id.
     */
    class UnexpectedActionForState(current: ReaderState, action: Action) : AssertionError(
        "Action $action is not supported in state $current"
    )

    /**
     * Like UnexpectedActionForState, this bypasses catch blocks that handle only Exception. It
     * names the unexpected CroneCommand and the state it arrived in.
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) : AssertionError(
        "Command $response is not expected in state $current"
    )
}
