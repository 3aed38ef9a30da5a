package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

// The private reduce overloads map each incoming Action onto the next ReaderState.
class DatecsReaderV1 : DatecsReader {

    /**
     * Numbers are drawn only when a reduce builds a Crone command (WaitingForGratuity,
     * TransactionFetchingCardState). Transitions that take another branch consume none.
     */
    private val sequence: SequenceNumberImpl

    /**
     * Only ConfigurationResult moves on. Every other state is returned unchanged, with no call to
     * throwIfConnected.
     */
    private fun reduce(current: ReaderState, sent: Action.FinishConfigurationCommand): ReaderState = when (current) {
        is State.ConfigurationResult -> State.ConfigurationCommunicationFinished(
            current.info,
            sent.namedCommands,
            sent.softwareUpdate,
            sent.pinByPassSupport,
        )
        else -> current
    }

    /**
     * A failure in any of the four configuration states leads to ConfigurationFailing with the
     * reader info kept. Other states are left as they are.
     */
    private fun reduce(current: ReaderState, failed: Action.ConfigurationFailed): ReaderState = when (current) {
        is State.ConfigurationStarted -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        is State.ConfigurationBatch -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        is State.ConfigurationCommunicationFinished -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        is State.ConfigurationResult -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        else -> current
    }

    /**
     * ConfigurationStarted is accepted too, so configuration can finish without passing through
     * ConfigurationCommunicationFinished.
     */
    private fun reduce(current: ReaderState, sent: Action.ConfigurationDone): ReaderState = when (current) {
        is State.ConfigurationCommunicationFinished -> State.FetchUpdateDescriptors(
            current.info,
            sent.configuration,
        )
        is State.ConfigurationStarted -> State.FetchUpdateDescriptors(
            current.info,
            sent.configuration,
        )
        else -> current
    }

    /**
     * Only a failed configuration resets to NotConfigured.
     */
    private fun reduce(current: ReaderState, sent: Action.SetNotConfiguredState): ReaderState = when (current) {
        is State.ConfigurationFailed -> State.NotConfigured(current.info)
        else -> current.throwIfConnected(sent)
    }

    /**
     * Every state, whatever its kind, becomes Invalid, and no reader info is kept.
     */
    private fun reduce(current: ReaderState, sent: Action.InvalidTransport): ReaderState = when (current) {
        else -> State.Invalid
    }

    /**
     * The batch starts with an empty list next to the commands to run.
     */
    private fun reduce(current: ReaderState, sent: Action.UpdateDescriptorsBatch): ReaderState = when (current) {
        is State.FetchUpdateDescriptors -> State.FetchUpdateDescriptorsBatch(
            current.info,
            current.configuration,
            sent.commands,
            listOf(),
            sent.context,
        )
        else -> current.throwIfConnected(sent)
    }

    /**
     * A fetch that needed no batch and a batched fetch both end in FetchingBatteryStats. The stats
     * are created anew from the reported status.
     */
    private fun reduce(current: ReaderState, sent: Action.UpdateDescriptorsDone): ReaderState = when (current) {
        is State.FetchUpdateDescriptors -> State.FetchingBatteryStats(
            current.info,
            current.configuration,
            CardReaderStats.create(status = sent.status),
        )
        is State.FetchUpdateDescriptorsBatch -> State.FetchingBatteryStats(
            current.info,
            current.configuration,
            CardReaderStats.create(status = sent.status),
        )
        else -> current.throwIfConnected(sent)
    }

    /**
     * A descriptor failure here ends configuration through ConfigurationFailing, not a transaction
     * decline.
     */
    private fun reduce(current: ReaderState, actionStartTransaction: Action.UpdateDescriptorsFailed): ReaderState = when (current) {
        is State.FetchUpdateDescriptors -> State.ConfigurationFailing(
            current.info,
            actionStartTransaction.error,
            actionStartTransaction.message,
        )
        is State.FetchUpdateDescriptorsBatch -> State.ConfigurationFailing(
            current.info,
            actionStartTransaction.error,
            actionStartTransaction.message,
        )
        else -> current.throwIfConnected(actionStartTransaction)
    }

    /**
     * From Ready, WaitingForAmount and the update states, the transaction starts with only info,
     * stats and configuration carried over. UpdateBatching instead stays in UpdateBatching, keeps
     * its current command and just attaches the transaction.
     */
    private fun reduce(current: ReaderState, sent: Action.StartTransaction): ReaderState = when (current) {
        is State.Ready -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            sent.transaction,
        )
        is State.WaitingForAmount -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            sent.transaction,
        )
        is State.UpdateStarted -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            sent.transaction,
        )
        is State.UpdateFailed -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            sent.transaction,
        )
        is State.UpdateBatch -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            sent.transaction,
        )
        is State.UpdateBatching -> State.UpdateBatching(
            current.info,
            current.stats,
            current.configuration,
            current.command,
            sent.transaction,
        )
        else -> current.throwIfConnected(sent)
    }

    /**
     * Descriptor batches are accepted only once the final amount is set. The batch starts with an
     * empty list next to its commands.
     */
    private fun reduce(current: ReaderState, descriptorsBatch: Action.DescriptorFetcherBatch): ReaderState = when (current) {
        is State.HasFinalAmount -> State.FetchDescriptorsBatch(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            descriptorsBatch.commands,
            listOf(),
        )
        else -> current.throwIfConnected(descriptorsBatch)
    }

    /**
     * A failure before any batch declines the transaction with null in place of the optional
     * value.
     */
    private fun reduce(current: ReaderState, failed: Action.DescriptorFetcherFailed): ReaderState = when (current) {
        is State.HasFinalAmount -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            failed.reason,
        )
        else -> current.throwIfConnected(failed)
    }

    /**
     * If the fetch was canceled meanwhile, the transaction is declined with the stored reason and
     * the delivered descriptors are dropped.
     */
    private fun reduce(current: ReaderState, descriptors: Action.SetHasDescriptors): ReaderState = when (current) {
        is State.FetchDescriptorsCanceled -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            current.reason,
        )
        is State.FetchDescriptorsBatch -> State.HasDescriptors(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            descriptors.descriptors,
        )
        else -> current.throwIfConnected(descriptors)
    }

    /**
     * States that carry no transaction are returned unchanged rather than rejected.
     */
    private fun reduce(current: ReaderState, gratuity: Action.RequestGratuity): ReaderState = if (current !is TransactionReaderStates) {
        current
    } else {
        when {
            // A request for another transaction leaves the state as it is and is never passed to
            // throwIfConnected.
            current.transaction.id != gratuity.transaction.id -> current
            // Only Total, Extra and Percent are offered to the reader. Any other type gets
            // GratuityTypeNotSupported here, before the version check, whatever the reader's
            // software.
            gratuity.requestType !is GratuityRequestType.Total &&
            gratuity.requestType !is GratuityRequestType.Extra &&
            gratuity.requestType !is GratuityRequestType.Percent -> State.GratuityTypeNotSupported(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
            )
            // A reader whose softwareVersionCode is below the type's minPAVersionCode cannot show
            // it. For example, a reader at 5 against a minimum of 6 is refused. A reader at
            // exactly 6 passes.
            current.info.software.softwareVersionCode < gratuity.requestType.minPAVersionCode -> State.GratuityTypeNotSupported(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
            )
            // The new state takes the transaction from the action, not the current one. Building
            // the command draws the next sequence number.
            current is State.TransactionStarted -> State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                gratuity.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
                gratuity.command.toCroneCommand(sequence.nextValue()),
            )
            // A retry after an error message builds a fresh command, so it draws a new sequence
            // number instead of reusing the earlier one.
            current is State.GratuityErrorMessageShown -> State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                gratuity.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
                gratuity.command.toCroneCommand(sequence.nextValue()),
            )
            // Declined, failing and completed transactions absorb a late gratuity request without
            // changing or throwing.
            current is State.TransactionDeclined -> current
            current is TransactionReaderStates.Failing -> current
            current is TransactionReaderStates.Completed -> current
            else -> current.throwIfConnected(gratuity)
        }
    }

    /**
     * Only a state that asked for cancellation, and only for the same transaction id, moves to
     * CancelingGratuity. A mismatched id goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, gratuity: Action.CancelGratuity): ReaderState = when (current) {
        is State.CancelGratuityRequested -> when {
            current.transaction.id == gratuity.id -> {
                current.transaction.gratuity
                State.CancelingGratuity(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    gratuity.reason,
                )
            }
            else -> current.throwIfConnected(gratuity)
        }
        else -> current.throwIfConnected(gratuity)
    }

    /**
     * A gratuity failure declines the transaction only while it is started or has a gratuity
     * provided, and only for a matching id.
     */
    private fun reduce(current: ReaderState, gratuity: Action.FailGratuity): ReaderState = when (current) {
        is State.TransactionStarted -> when {
            current.transaction.id == gratuity.id -> State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                gratuity.reason,
            )
            else -> current.throwIfConnected(gratuity)
        }
        is State.GratuityProvided -> when {
            current.transaction.id == gratuity.id -> State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                gratuity.reason,
            )
            else -> current.throwIfConnected(gratuity)
        }
        else -> current.throwIfConnected(gratuity)
    }

    /**
     * GratuityTypeNotSupported is accepted here as well, so a transaction can go on after its
     * gratuity type was refused. The action's transaction replaces the stored one.
     */
    private fun reduce(current: ReaderState, value: Action.SetGratuityValue): ReaderState = when (current) {
        is State.TransactionStarted -> when {
            current.transaction.id == value.transaction.id -> State.HasGratuityValue(
                current.info,
                current.stats,
                current.configuration,
                value.transaction,
            )
            else -> current.throwIfConnected(value)
        }
        is State.GratuityProvided -> when {
            current.transaction.id == value.transaction.id -> State.HasGratuityValue(
                current.info,
                current.stats,
                current.configuration,
                value.transaction,
            )
            else -> current.throwIfConnected(value)
        }
        is State.GratuityTypeNotSupported -> when {
            current.transaction.id == value.transaction.id -> State.HasGratuityValue(
                current.info,
                current.stats,
                current.configuration,
                value.transaction,
            )
            else -> current.throwIfConnected(value)
        }
        else -> current.throwIfConnected(value)
    }

    /**
     * The error message is shown only from GratuityProvided, keeping the request type,
     * maxPercentage and allowCents so the request can be repeated.
     */
    private fun reduce(current: ReaderState, message: Action.ShowGratuityErrorMessage): ReaderState = when (current) {
        is State.GratuityProvided -> when {
            current.transaction.id == message.id -> State.ShowingGratuityErrorMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                message.error,
                message.message,
            )
            else -> current.throwIfConnected(message)
        }
        else -> current.throwIfConnected(message)
    }

    /**
     * An installment failure declines from either HasGratuityValue or WaitingForInstallment when
     * the id matches.
     */
    private fun reduce(current: ReaderState, installment: Action.FailInstallment): ReaderState = when (current) {
        is State.HasGratuityValue -> when {
            current.transaction.id == installment.id -> State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                installment.reason,
            )
            else -> current.throwIfConnected(installment)
        }
        is State.WaitingForInstallment -> when {
            current.transaction.id == installment.id -> State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                installment.reason,
            )
            else -> current.throwIfConnected(installment)
        }
        else -> current.throwIfConnected(installment)
    }

    /**
     * The message state starts with null in its last field.
     */
    private fun reduce(current: ReaderState, installment: Action.WaitForInstallment): ReaderState = when (current) {
        is State.HasGratuityValue -> when {
            current.transaction.id == installment.id -> State.ShowingWaitingForInstallmentMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                installment.options,
                installment.message,
                null,
            )
            else -> current.throwIfConnected(installment)
        }
        else -> current.throwIfConnected(installment)
    }

    /**
     * An option can be selected only while waiting for an installment choice.
     */
    private fun reduce(current: ReaderState, gratuity: Action.SelectInstallment): ReaderState = when (current) {
        is State.WaitingForInstallment -> when {
            current.transaction.id == gratuity.id -> State.InstallmentSelected(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                gratuity.option,
            )
            else -> current.throwIfConnected(gratuity)
        }
        else -> current.throwIfConnected(gratuity)
    }

    /**
     * The amount can follow a gratuity value directly or come after an installment choice. Either
     * way the action's transaction is the one kept.
     */
    private fun reduce(current: ReaderState, amount: Action.SetFinalAmount): ReaderState = when (current) {
        is State.HasGratuityValue -> when {
            current.transaction.id == amount.transaction.id -> State.HasFinalAmount(
                current.info,
                current.stats,
                current.configuration,
                amount.transaction,
            )
            else -> current.throwIfConnected(amount)
        }
        is State.InstallmentSelected -> when {
            current.transaction.id == amount.transaction.id -> State.HasFinalAmount(
                current.info,
                current.stats,
                current.configuration,
                amount.transaction,
            )
            else -> current.throwIfConnected(amount)
        }
        else -> current.throwIfConnected(amount)
    }

    /**
     * The start command is built here with the next sequence number, so it comes after any
     * gratuity command drawn earlier.
     */
    private fun reduce(current: ReaderState, startTransaction: Action.InitTransaction): ReaderState = when (current) {
        is State.HasDescriptors -> State.TransactionFetchingCardState(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.descriptors,
            startTransaction.context,
            startTransaction.command.toCroneCommand(sequence.nextValue()),
        )
        else -> current.throwIfConnected(startTransaction)
    }
}
