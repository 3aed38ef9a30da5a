package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

internal class DatecsReaderV1(private val loop: EventsLoop) : DatecsReader {

    /**
     * These extend AssertionError, an Error, so a catch of Exception does not catch them.
     */
    class UnexpectedActionForState(current: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $current")

    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) :
        AssertionError("Command $response is not expected in state $current")


    /**
     * Any nonzero status ends in Disconnecting whatever the current state is, so this check has to
     * stay ahead of the state branches. Every successful entry starts with zero digits, including
     * a repeat start from PinEntrance, which discards the digits counted so far.
     */
    private fun onPinEntranceStarted(current: ReaderState, command: CroneCommand) = when {
        command.status != 0 -> Disconnecting
        current is TransactionInitialized -> with(current) {
            PinEntrance(
                info,
                stats,
                configuration,
                transaction,
                0,
                descriptors,
                context
            )
        }
        current is TransactionMessageFromReader -> with(current) {
            PinEntrance(
                info,
                stats,
                configuration,
                transaction,
                0,
                descriptors,
                context
            )
        }

        current is TransactionAuthBatchDone -> with(current) {
            OnlinePinEntrance(
                info,
                stats,
                configuration,
                transaction,
                0,
                transactionConfig
            )
        }

        current is PinEntrance -> with(current) {
            PinEntrance(
                info,
                stats,
                configuration,
                transaction,
                0,
                descriptors,
                context
            )
        }

        /**
         * These states disconnect instead of throwing. Any other state not matched above is
         * treated as a protocol error.
         */
        current is Unknown
                || current is TransactionCanceled
                || current is TransactionCanceling
                || current is PinEntranceCanceledByApp
                || current is AttachedToTransport
        -> Disconnecting
        else -> throw UnexpectedResponseForState(current, command)
    }

    /**
     * App-side PIN cancellations return to PIN entry and keep the digit count they held. A cancel
     * acknowledgement therefore resumes PIN input rather than ending the transaction.
     */
    private fun onTransactionCanceled(current: ReaderState, command: CroneCommand) = when {
        current is PinEntranceCanceledByApp -> with(current) {
            PinEntrance(
                info,
                stats,
                configuration,
                transaction,
                digits,
                descriptors,
                context
            )
        }
        current is OnlinePinEntranceCanceledByApp -> with(current) {
            OnlinePinEntrance(
                info,
                stats,
                configuration,
                transaction,
                digits,
                transactionConfig
            )
        }
        current is TransactionCanceledByReader -> current
        // A status of 30 while canceling turns the result into a decline. This branch must stay
        // above the plain TransactionCanceling branch, which matches every status.
        current is TransactionCanceling && command.status == 30 -> with(current) {
            TransactionDeclined(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                reason,
                showFailureMessage
            )
        }
        current is TransactionCanceling -> with(current) {
            TransactionCanceled(
                info,
                stats,
                configuration,
                transaction,
                reason,
                showFailureMessage,
                transactionConfig
            )
        }
        else -> throw UnexpectedResponseForState(current, command)
    }

    /**
     * A completion in a pre-authorisation state means the reader ended the transaction, so it is
     * marked canceled. The raw response is kept as the only result entry.
     */
    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand) = when {
        // The two states before PIN entry pass PaymentMethod.Chip to toPaymentMethod, where the
        // later states pass no argument.
        current is TransactionInitialized -> with(current) {
            TransactionCanceledByReader(
                info,
                stats,
                configuration,
                transaction.markCanceled(),
                descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                context
            )
        }
        current is TransactionMessageFromReader -> with(current) {
            TransactionCanceledByReader(
                info,
                stats,
                configuration,
                transaction.markCanceled(),
                descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                context
            )
        }
        current is PinEntrance -> with(current) {
            TransactionCanceledByReader(
                info,
                stats,
                configuration,
                transaction.markCanceled(),
                descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context
            )
        }
        current is PinEntranceCanceledByReader -> with(current) {
            TransactionCanceledByReader(
                info,
                stats,
                configuration,
                transaction.markCanceled(),
                descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context
            )
        }
        current is PinEntranceCanceledByApp -> with(current) {
            TransactionCanceledByReader(
                info,
                stats,
                configuration,
                transaction.markCanceled(),
                descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context
            )
        }
        current is Disconnecting -> current
        current is TransactionConfirmedByReader -> with(current) {
            TransactionCanceledByReader(
                info,
                stats,
                configuration,
                transaction.markCanceled(),
                descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context
            )
        }

        current is ConfigurationStarting
                || current is Unknown
        -> Disconnecting
        current is TransactionInitializing -> with(current) {
            TransactionCanceledByReader(
                info,
                stats,
                configuration,
                transaction.markCanceled(),
                descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context
            )
        }

        // Online PIN and auth-batch completions go on to validation with the transaction left as
        // it is. The reader-cancelled online PIN case below is marked canceled but still goes
        // through validation.
        current is OnlinePinEntrance -> with(current) {
            TransactionValidating(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                listOf(response.rawData()),
                false
            )
        }

        current is OnlinePinEntranceCanceledByReader -> with(current) {
            TransactionValidating(
                info,
                stats,
                configuration,
                transaction.markCanceled(),
                transactionConfig,
                listOf(response.rawData()),
                false
            )
        }

        current is TransactionAuthBatchDone -> with(current) {
            TransactionValidating(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                listOf(response.rawData()),
                false
            )
        }

        // The state stays TransactionCanceling but now holds this response. The later cancel
        // acknowledgement decides between declined and canceled.
        current is TransactionCanceling -> with(current) {
            TransactionCanceling(
                info,
                stats,
                configuration,
                transaction,
                reason,
                showFailureMessage,
                response,
                transactionConfig
            )
        }

        // A completion after the cancel was already acknowledged is reported as a decline.
        current is TransactionCanceled -> with(current) {
            TransactionDeclined(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                reason,
                showFailureMessage
            )
        }
        // These states are past completion, so a further completion leaves them unchanged.
        current is TransactionValidating
                || current is TransactionValidated
                || current is TransactionAuthFastContactlessRequestSent
                || current is TransactionAuthFastContactlessApproved
                || current is TransactionApproved
                || current is DisplayApprovedMessage
                || current is SignatureCollecting
        -> current
        // Fast contactless outcomes that were put on hold are released once the reader reports
        // completion.
        current is TransactionAuthFastContactlessApproveOnHold -> with(current) {
            TransactionAuthFastContactlessApproved(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                approvedPayload,
                isDetachedFromReader
            )
        }

        current is TransactionAuthFastContactlessDeclinedOnHold -> with(current) {
            TransactionAuthFastContactlessDeclined(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                declinedPayload,
                isDetachedFromReader
            )
        }

        // A successful completion is not accepted while authorisation is still required. Only a
        // failing status turns into an auth cancellation.
        current is TransactionAuthRequired -> when {

            response.status == 0 -> throw UnexpectedResponseForState(
                current,
                response
            )
            else -> with(current) {
                TransactionAuthCanceled(
                    info,
                    stats,
                    configuration,
                    transaction.markCanceled(),
                    transactionConfig,
                    response
                )
            }
        }
        current is AttachedToTransport -> current
        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * A failing status is ignored. The message is shown only from TransactionInitialized, and
     * every other state is kept as it is.
     */
    private fun onTryOtherCard(current: ReaderState, command: CroneCommand) = when {
        command.status != 0 -> current
        current is TransactionInitialized -> with(current) {
            TransactionMessageFromReader(
                info,
                stats,
                configuration,
                transaction,
                TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
                descriptors,
                context
            )
        }
        else -> current
    }

    /**
     * Unlike onTryOtherCard, this also replaces a message already shown with InsertCard.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand) = when {
        command.status != 0 -> current
        current is TransactionInitialized -> with(current) {
            TransactionMessageFromReader(
                info,
                stats,
                configuration,
                transaction,
                TransactionPaymentMessagesManager.MessageType.InsertCard,
                descriptors,
                context
            )
        }
        current is TransactionMessageFromReader -> with(current) {
            TransactionMessageFromReader(
                info,
                stats,
                configuration,
                transaction,
                TransactionPaymentMessagesManager.MessageType.InsertCard,
                descriptors,
                context
            )
        }
        else -> current
    }

    /**
     * Only a response whose sequence equals the pending command's sequence moves the state. A null
     * command or a mismatched response leaves the state unchanged.
     */
    private fun onUpdateBatchResponse(
        current: UpdateBatching,
        command: CroneCommand?,
        response: CroneCommand
    ) = when {
        command?.sequence == response.sequence -> {

            val updateStatus = current.stats.updateStatus

            // Batch responses are only valid while an update is in progress. Any other update
            // status is treated as a broken invariant.
            if (updateStatus !is DatecsSoftwareUpdater.Status.InProgress)
                throw AssertionError("Not expected update state [$updateStatus] for current state [$current]")

            // The raw response is appended to the collected results, and the command list is
            // carried over unchanged.
            val progress = with(updateStatus) {
                DatecsSoftwareUpdater.Status.InProgress(
                    results + response.rawData(),
                    commands,
                    context
                )
            }

            val stats = current.stats.copy(updateStatus = progress)

            // If a transaction was waiting on the update, the machine returns to
            // TransactionStarted. Otherwise it goes back to UpdateBatch for the next step.
            when {
                current.transaction != null -> TransactionStarted(
                    current.info,
                    stats,
                    current.configuration,
                    current.transaction
                )
                else -> UpdateBatch(
                    current.info,
                    stats,
                    current.configuration
                )
            }
        }
        else -> current
    }

    /**
     * The action runs later on the events loop rather than in the caller's frame, so the caller
     * never sees its resulting state.
     */
    private fun post(action: Action) = loop.post {
        this.action(
            action
        )
    }

    /**
     * Returns the state unchanged when the reader is not connected. It throws when connected,
     * because the action is only allowed without a connection.
     */
    private fun throwIfConnected(current: ReaderState, action: Action) = when {
        current.isConnected() -> throw UnexpectedActionForState(current, action)
        else -> current
    }
}
