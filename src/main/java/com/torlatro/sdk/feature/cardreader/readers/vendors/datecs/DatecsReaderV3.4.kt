package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand

/**
 * Each reduce maps one action onto the next ReaderState. Most transitions require a specific
 * source state and a matching transaction id. Unmatched actions either return current unchanged or
 * go to throwIfConnected, depending on the action.
 */
class DatecsReaderV3 : DatecsReader, MultiTransportReader {

    /**
     * Numbers the commands converted by toCroneCommand; each successful InitTransaction takes the
     * next value.
     */
    private val sequence: SequenceNumberImpl

    /**
     * Tipping settings (requestType, maxPercentage, allowCents) are carried unchanged into the
     * error state; only the error text and prompt come from the action.
     */
    private fun reduce(current: ReaderState, message: Action.ShowGratuityErrorMessage): ReaderState = when {
        current is DatecsReader.State.GratuityProvided && current.transaction.id == message.id -> {
            DatecsReader.State.ShowingGratuityErrorMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                message.error,
                message.message,
                readerPrompt = message.readerPrompt
            )
        }
        else -> throwIfConnected(current, message)
    }

    /**
     * Unlike ShowGratuityErrorMessage, a mismatched state or id is ignored here instead of going
     * through throwIfConnected. The command is kept so that closing the error can return to
     * WaitingForGratuity with it.
     */
    private fun reduce(current: ReaderState, e: Action.ShowTippingAmountError): ReaderState = when {
        current is DatecsReader.State.TippingAmountErrorReceived && current.transaction.id == e.id -> {
            DatecsReader.State.ShowingTippingAmountError(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                e.error,
                e.message,
                command = current.command,
                readerPrompt = e.readerPrompt
            )
        }
        else -> current
    }

    /**
     * There is no transaction id check, so any showing error is closed. The last argument is
     * passed as null.
     */
    private fun reduce(current: ReaderState, e: Action.CloseTippingAmountError): ReaderState = when {
        current is DatecsReader.State.ShowingTippingAmountError -> {
            DatecsReader.State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                current.command,
                null
            )
        }
        else -> current
    }

    /**
     * A failed installment can arrive either before the installment wait starts (HasGratuityValue)
     * or during it. Both end declined with a null fifth argument.
     */
    private fun reduce(current: ReaderState, installment: Action.FailInstallment): ReaderState = when {
        current is DatecsReader.State.HasGratuityValue && current.transaction.id == installment.id -> {
            DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                installment.reason
            )
        }
        current is DatecsReader.State.WaitingForInstallment && current.transaction.id == installment.id -> {
            DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                installment.reason
            )
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * This moves only to ShowingWaitingForInstallmentMessage. SelectInstallment and
     * FailInstallment accept WaitingForInstallment, a different state.
     */
    private fun reduce(current: ReaderState, installment: Action.WaitForInstallment): ReaderState = when {
        current is DatecsReader.State.HasGratuityValue && current.transaction.id == installment.id -> {
            DatecsReader.State.ShowingWaitingForInstallmentMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                installment.options,
                installment.message,
                null
            )
        }
        else -> throwIfConnected(current, installment)
    }

    private fun reduce(current: ReaderState, installment: Action.SelectInstallment): ReaderState = when {
        current is DatecsReader.State.WaitingForInstallment && current.transaction.id == installment.id -> {
            DatecsReader.State.InstallmentSelected(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                installment.option
            )
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * The id is compared against the action's transaction, and the new state takes that
     * transaction rather than current.transaction. Whatever final amount it holds replaces the
     * stored one.
     */
    private fun reduce(current: ReaderState, amount: Action.SetFinalAmount): ReaderState = when {
        current is DatecsReader.State.HasGratuityValue && current.transaction.id == amount.transaction.id -> {
            DatecsReader.State.HasFinalAmount(current.info, current.stats, current.configuration, amount.transaction)
        }
        current is DatecsReader.State.InstallmentSelected && current.transaction.id == amount.transaction.id -> {
            DatecsReader.State.HasFinalAmount(current.info, current.stats, current.configuration, amount.transaction)
        }
        else -> throwIfConnected(current, amount)
    }

    /**
     * There is no transaction id check here; any HasDescriptors state accepts the action.
     * sequence.nextValue() is evaluated only inside this branch, so a rejected InitTransaction
     * consumes no sequence number.
     */
    private fun reduce(current: ReaderState, transaction: Action.InitTransaction): ReaderState = when {
        current is DatecsReader.State.HasDescriptors -> {
            DatecsReader.State.TransactionFetchingCardState(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.descriptors,
                transaction.context,
                transaction.command.toCroneCommand(sequence.nextValue())
            )
        }
        else -> throwIfConnected(current, transaction)
    }

    private fun reduce(current: ReaderState, auth: Action.RequestAuth): ReaderState = when {
        current is DatecsReader.State.TransactionConfirmedByReader && current.transaction.id == auth.id -> {
            DatecsReader.State.TransactionAuthRequired(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                auth.config,
                auth.response
            )
        }
        else -> throwIfConnected(current, auth)
    }

    /**
     * Validation is accepted only after the reader canceled the transaction; the trailing flag
     * always starts false here.
     */
    private fun reduce(current: ReaderState, validation: Action.RequestValidation): ReaderState = when {
        current is DatecsReader.State.TransactionCanceledByReader && current.transaction.id == validation.id -> {
            DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                validation.config,
                validation.response,
                false
            )
        }
        else -> throwIfConnected(current, validation)
    }

    /**
     * A wake-up outside Sleeping is ignored. The cnValue is the only data carried into WakingUp.
     */
    private fun reduce(current: ReaderState, up: Action.WakeUp): ReaderState = when {
        current is DatecsReader.State.Sleeping -> {
            DatecsReader.State.WakingUp(current.cnValue)
        }
        else -> current
    }

    /**
     * The wake-up chain is accepted only right after WakingUp; its data is kept for the awaiting
     * state.
     */
    private fun reduce(current: ReaderState, chain: Action.SendWakeupChain): ReaderState = when {
        current is DatecsReader.State.WakingUp -> {
            DatecsReader.State.AwaitingAwake(chain.data)
        }
        else -> throwIfConnected(current, chain)
    }

    /**
     * No id check is made; both the descriptor state and an earlier initialization failure end
     * declined.
     */
    private fun reduce(current: ReaderState, failed: Action.InitTransactionFailed): ReaderState = when (current) {
        is DatecsReader.State.HasDescriptors -> DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            failed.reason
        )
        is DatecsReader.State.TransactionInitializationFailed -> DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            failed.reason
        )
        else -> throwIfConnected(current, failed)
    }

    /**
     * Only three states accept a batch for the matching transaction; anything else is returned
     * unchanged rather than passed to throwIfConnected. A new batch starts with empty results and
     * events.
     */
    private fun reduce(current: ReaderState, batch: Action.TransactionAuthorizerBatch): ReaderState = when {
        current is DatecsReader.State.TransactionAuthCanceled && current.transaction.id == batch.id -> {
            // A canceled auth skips the batch and validates straight away, with the cancel event's
            // raw data as the only response.
            DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.transactionConfig,
                listOf(current.event.rawData()),
                false
            )
        }
        current is DatecsReader.State.TransactionAuthRequired && current.transaction.id == batch.id -> {
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.transactionConfig,
                batch.commands,
                emptyList(),
                emptyList(),
                batch.approvedPayload,
                batch.declinedPayload
            )
        }
        current is DatecsReader.State.TransactionAuthFastContactlessRequestSent && current.transaction.id == batch.id -> {
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.transactionConfig,
                batch.commands,
                emptyList(),
                emptyList(),
                batch.approvedPayload,
                batch.declinedPayload
            )
        }

        else -> current
    }

    /**
     * The command being run is recorded alongside the accumulated results and events, so standby
     * and fresh batches both resume into the same waiting shape.
     */
    private fun reduce(current: ReaderState, command: Action.TransactionAuthorizerRunCommand): ReaderState = when (current) {
        is DatecsReader.State.TransactionAuthBatch ->
            DatecsReader.State.TransactionAuthBatchWaiting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results,
                current.events,
                command.command,
                current.approvedPayload,
                current.declinedPayload
            )

        is DatecsReader.State.TransactionAuthBatchStandby ->
            DatecsReader.State.TransactionAuthBatchWaiting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results,
                current.events,
                command.command,
                current.approvedPayload,
                current.declinedPayload
            )

        else -> throwIfConnected(current, command)
    }

    /**
     * The order of these checks matters. The detached-from-reader checks run before the stopped
     * and abort checks, so a detached transaction always ends in
     * TransactionFailedDetachedFromReader, even if it was also stopped.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFailed): ReaderState {
        // An action for another transaction, or one arriving in a state without an authorizer, is
        // ignored rather than rejected.
        if (current !is TransactionAuthorizerState || current.transaction.id != failed.id) {
            return current
        }
        val state: TransactionAuthorizerState = current
        // Precedence here is detached, then isTxStopped, then sendAbort. Only the sendAbort branch
        // passes false and keeps transactionConfig on TransactionCanceling. The plain fallback
        // passes true and null.
        if (current is DatecsReader.State.TransactionAuthFastContactlessRequestSent) {
            return when {
                current.isDetachedFromReader -> DatecsReader.State.TransactionFailedDetachedFromReader(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    failed.reason
                )
                current.isTxStopped -> DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    failed.reason
                )
                failed.sendAbort -> DatecsReader.State.TransactionCanceling(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    failed.reason,
                    false,
                    null,
                    state.transactionConfig
                )
                else -> DatecsReader.State.TransactionCanceling(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    failed.reason,
                    true,
                    null,
                    null
                )
            }
        }
        if (current is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold) {
            if (current.isDetachedFromReader) {
                return DatecsReader.State.TransactionFailedDetachedFromReader(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    failed.reason
                )
            }
            return DatecsReader.State.TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                failed.reason
            )
        }
        if (current is DatecsReader.State.TransactionAuthFastContactlessApproved) {
            if (current.isDetachedFromReader) {
                return DatecsReader.State.TransactionFailedDetachedFromReader(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    failed.reason
                )
            }
            return DatecsReader.State.TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                failed.reason
            )
        }
        // && binds tighter than ||, so this reads as (TransactionAuthRequired with isTxStopped) or
        // any TransactionAuthCanceled. An auth-required state whose transaction was not stopped
        // falls through to TransactionCanceling below.
        if (current is DatecsReader.State.TransactionAuthRequired && current.isTxStopped ||
            current is DatecsReader.State.TransactionAuthCanceled
        ) {
            return DatecsReader.State.TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                failed.reason
            )
        }
        // This fallback covers every other authorizer state. It passes true and null and leaves
        // out the trailing transactionConfig that the sendAbort branch supplies.
        return DatecsReader.State.TransactionCanceling(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            failed.reason,
            true,
            null
        )
    }

    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFastContactlessFailed): ReaderState {
        if (current !is TransactionAuthorizerState || current.transaction.id != failed.id) {
            return current
        }
        val state: TransactionAuthorizerState = current
        // Only the three fast contactless result states can report being detached; every other
        // authorizer state counts as attached and ends declined.
        val detached = when (current) {
            is DatecsReader.State.TransactionAuthFastContactlessDeclined -> current.isDetachedFromReader
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> current.isDetachedFromReader
            is DatecsReader.State.TransactionAuthFastContactlessApproved -> current.isDetachedFromReader
            else -> false
        }
        if (detached) {
            return DatecsReader.State.TransactionFailedDetachedFromReader(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                failed.reason
            )
        }
        return DatecsReader.State.TransactionDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            failed.reason
        )
    }

    /**
     * A repeated done is a no-op, and so is a done that arrives during OnlinePinEntrance. Moving
     * to TransactionAuthBatchDone drops the commands, results and events.
     */
    private fun reduce(current: ReaderState, done: Action.TransactionAuthorizerBatchDone): ReaderState = when (current) {
        is DatecsReader.State.TransactionAuthBatch -> DatecsReader.State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig
        )

        is DatecsReader.State.TransactionAuthBatchStandby -> DatecsReader.State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig
        )

        is DatecsReader.State.OnlinePinEntrance -> current

        is DatecsReader.State.TransactionAuthBatchDone -> current
        else -> throwIfConnected(current, done)
    }

    /**
     * isTxStopped is carried into the request-sent state so that a later
     * TransactionAuthorizerFailed declines the transaction instead of cancelling it.
     */
    private fun reduce(current: ReaderState, request: Action.TransactionAuthorizerFastContactLessRequest): ReaderState = when {
        current is DatecsReader.State.TransactionAuthRequired
            && current.transaction.id == request.id ->
                DatecsReader.State.TransactionAuthFastContactlessRequestSent(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    isTxStopped = current.isTxStopped
                )

        else -> current
    }

    /**
     * Only a failed fast contactless command with the matching id is turned into a detached
     * failure. The reason comes from the abort action.
     */
    private fun reduce(current: ReaderState, abort: Action.TransactionAuthorizerFastContactlessAbort): ReaderState = when {
        current is TransactionAuthorizerState.FastContactlessCommandFailed
            && current.transaction.id == abort.id ->
                DatecsReader.State.TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    abort.failureReason
                )

        else -> current
    }

}
