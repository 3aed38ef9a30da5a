package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

/**
 * Reducers for the Datecs reader state machine. Each overload handles one action type and returns
 * the next ReaderState. States an action does not expect are mostly passed to throwIfConnected; a
 * few reducers instead return the current state unchanged.
 */
internal class DatecsReaderV2 : DatecsReader, MultiTransportReader {

    /**
     * One counter per reader instance. Each gratuity request that reaches WaitingForGratuity takes
     * the next value when its command is built.
     */
    private val sequence = SequenceNumberImpl()

    /**
     * Command timeouts and unsent commands are reduced the same way; the CommandNotSent overload
     * below mirrors this one branch for branch. Keep the two in step when changing either.
     */
    private fun reduce(current: ReaderState, timeout: Action.CommandTimeout): ReaderState {
        return when (current) {
            is DatecsReader.State.TransactionAuthBatchWaiting -> if (current.approvedPayload != null) {
                // The failed state keeps info, stats, configuration and transaction, so the
                // approved fast contactless payment can still be resolved instead of being lost to
                // a disconnect.
                DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig
                )
            } else {
                DatecsReader.State.Disconnecting
            }

            is DatecsReader.State.DisplayApprovedMessage -> if (current.isFastContactlessTx) {
                DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
            } else {
                DatecsReader.State.Disconnecting
            }

            is ReaderState.Disconnected, is UpdateReaderStates.Rebooting -> {
                current
            }

            else -> DatecsReader.State.Disconnecting
        }
    }

    /**
     * Same mapping as the CommandTimeout reducer, applied when a command could not be sent at all.
     */
    private fun reduce(current: ReaderState, sent: Action.CommandNotSent): ReaderState {
        return when (current) {
            is DatecsReader.State.TransactionAuthBatchWaiting -> if (current.approvedPayload != null) {
                DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig
                )
            } else {
                DatecsReader.State.Disconnecting
            }

            is DatecsReader.State.DisplayApprovedMessage -> if (current.isFastContactlessTx) {
                DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
            } else {
                DatecsReader.State.Disconnecting
            }

            is ReaderState.Disconnected, is UpdateReaderStates.Rebooting -> {
                current
            }

            else -> DatecsReader.State.Disconnecting
        }
    }

    /**
     * Configuration may only begin from NotConfigured. A start in any other state is dropped
     * silently rather than passed to throwIfConnected.
     */
    private fun reduce(current: ReaderState, start: Action.ConfigurationStart): ReaderState {
        return when (current) {
            is DatecsReader.State.NotConfigured -> {
                DatecsReader.State.ConfigurationStarting(
                    current.info,
                    start.message,
                    start.context
                )
            }

            else -> {
                current
            }
        }
    }

    /**
     * A new batch is accepted after ConfigurationStarted (the first batch) or after
     * ConfigurationResult (each following batch). The result list always restarts empty, so
     * results never carry over between batches.
     */
    private fun reduce(current: ReaderState, batch: Action.ConfigurationBatch): ReaderState {
        return when (current) {
            is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.ConfigurationBatch(
                    current.info,
                    current.configurationContext,
                    batch.commands,
                    emptyList(),
                    batch.context
                )
            }

            is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationBatch(
                    current.info,
                    current.configurationContext,
                    batch.commands,
                    emptyList(),
                    batch.context
                )
            }

            else -> {
                current
            }
        }
    }

    /**
     * Only the four in-progress configuration states can fail into ConfigurationFailing. A failure
     * reported in any other state leaves it unchanged.
     */
    private fun reduce(current: ReaderState, failed: Action.ConfigurationFailed): ReaderState {
        return when (current) {
            is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
                )
            }

            is DatecsReader.State.ConfigurationBatch -> {
                DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
                )
            }

            is DatecsReader.State.ConfigurationCommunicationFinished -> {
                DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
                )
            }

            is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
                )
            }

            else -> {
                current
            }
        }
    }

    /**
     * Communication is finished only after a batch result has been received. The named commands,
     * software update and PIN bypass support all come from the action, not from the current state.
     */
    private fun reduce(
        current: ReaderState,
        command: Action.FinishConfigurationCommand
    ): ReaderState {
        return when (current) {
            is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationCommunicationFinished(
                    current.info,
                    command.namedCommands,
                    command.softwareUpdate,
                    command.pinByPassSupport
                )
            }

            else -> {
                current
            }
        }
    }

    /**
     * Done is accepted straight from ConfigurationStarted as well as after communication finished,
     * so a configuration with no batches skips the batch states. Either way, the next step is
     * fetching update descriptors.
     */
    private fun reduce(current: ReaderState, done: Action.ConfigurationDone): ReaderState {
        return when (current) {
            is DatecsReader.State.ConfigurationCommunicationFinished -> {
                DatecsReader.State.FetchUpdateDescriptors(
                    current.info,
                    done.configuration
                )
            }

            is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.FetchUpdateDescriptors(
                    current.info,
                    done.configuration
                )
            }

            else -> {
                throwIfConnected(current, done)
            }
        }
    }

    private fun reduce(
        current: ReaderState,
        result: Action.ConfigurationBatchResult
    ): ReaderState {
        return when (current) {
            is DatecsReader.State.ConfigurationBatch -> {
                DatecsReader.State.ConfigurationResult(
                    current.info,
                    current.configurationContext,
                    result.result,
                    result.context
                )
            }

            else -> {
                throwIfConnected(current, result)
            }
        }
    }

    /**
     * NotConfigured is only re-entered from ConfigurationFailed, which lets a later
     * ConfigurationStart begin a fresh attempt.
     */
    private fun reduce(current: ReaderState, state: Action.SetNotConfiguredState): ReaderState {
        return when (current) {
            is DatecsReader.State.ConfigurationFailed -> {
                DatecsReader.State.NotConfigured(
                    current.info
                )
            }

            else -> {
                throwIfConnected(current, state)
            }
        }
    }

    /**
     * As with configuration batches, the descriptor batch starts with an empty result list.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateDescriptorsBatch): ReaderState {
        return when (current) {
            is DatecsReader.State.FetchUpdateDescriptors -> {
                DatecsReader.State.FetchUpdateDescriptorsBatch(
                    current.info,
                    current.configuration,
                    batch.commands,
                    emptyList(),
                    batch.context
                )
            }

            else -> {
                throwIfConnected(current, batch)
            }
        }
    }

    /**
     * Descriptors may finish with or without a batch. The stats are created from the reported
     * status alone.
     */
    private fun reduce(current: ReaderState, done: Action.UpdateDescriptorsDone): ReaderState {
        return when (current) {
            is DatecsReader.State.FetchUpdateDescriptors -> {
                DatecsReader.State.FetchingBatteryStats(
                    current.info,
                    current.configuration,
                    CardReaderStats.create(
                        status = done.status
                    )
                )
            }

            is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
                DatecsReader.State.FetchingBatteryStats(
                    current.info,
                    current.configuration,
                    CardReaderStats.create(
                        status = done.status
                    )
                )
            }

            else -> {
                throwIfConnected(current, done)
            }
        }
    }

    /**
     * A failed update descriptor fetch is reported as a configuration failure, not as its own
     * state.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateDescriptorsFailed): ReaderState {
        return when (current) {
            is DatecsReader.State.FetchUpdateDescriptors -> {
                DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
                )
            }

            is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
                DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
                )
            }

            else -> {
                throwIfConnected(current, failed)
            }
        }
    }

    /**
     * A transaction may start while idle, while waiting for an amount, or from any update state
     * except UpdateBatching.
     */
    private fun reduce(current: ReaderState, transaction: Action.StartTransaction): ReaderState {
        return when (current) {
            is DatecsReader.State.Ready -> {
                DatecsReader.State.TransactionStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                    transaction.transaction
                )
            }

            is DatecsReader.State.WaitingForAmount -> {
                DatecsReader.State.TransactionStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                    transaction.transaction
                )
            }

            is DatecsReader.State.UpdateStarted -> {
                DatecsReader.State.TransactionStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                    transaction.transaction
                )
            }

            is DatecsReader.State.UpdateFailed -> {
                DatecsReader.State.TransactionStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                    transaction.transaction
                )
            }

            is DatecsReader.State.UpdateBatch -> {
                DatecsReader.State.TransactionStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                    transaction.transaction
                )
            }

            is DatecsReader.State.UpdateBatching -> {
                DatecsReader.State.UpdateBatching(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.command,
                    transaction.transaction
                )
            }

            else -> {
                throwIfConnected(current, transaction)
            }
        }
    }

    private fun reduce(
        current: ReaderState,
        batch: Action.DescriptorFetcherBatch
    ): ReaderState {
        return when (current) {
            is DatecsReader.State.HasFinalAmount -> {
                DatecsReader.State.FetchDescriptorsBatch(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    batch.commands,
                    emptyList()
                )
            }

            else -> {
                throwIfConnected(current, batch)
            }
        }
    }

    /**
     * A descriptor fetch failure declines the transaction with no decline type and the reason from
     * the action.
     */
    private fun reduce(
        current: ReaderState,
        failed: Action.DescriptorFetcherFailed
    ): ReaderState {
        return when (current) {
            is DatecsReader.State.HasFinalAmount -> {
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    declineType = null,
                    reason = failed.reason
                )
            }

            else -> {
                throwIfConnected(current, failed)
            }
        }
    }

    /**
     * If the descriptor fetch was canceled, arriving descriptors are discarded. The transaction is
     * declined with the reason stored at cancellation.
     */
    private fun reduce(current: ReaderState, descriptors: Action.SetHasDescriptors): ReaderState {
        return when (current) {
            is DatecsReader.State.FetchDescriptorsCanceled -> {
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    declineType = null,
                    reason = current.reason
                )
            }

            is DatecsReader.State.FetchDescriptorsBatch -> {
                DatecsReader.State.HasDescriptors(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    descriptors.descriptors
                )
            }

            else -> {
                throwIfConnected(current, descriptors)
            }
        }
    }

    /**
     * A gratuity request for another transaction, or arriving when no transaction is active, is
     * ignored and returns the current state.
     */
    private fun reduce(current: ReaderState, gratuity: Action.RequestGratuity): ReaderState {
        return when {
            current is TransactionReaderStates && current.transaction.id == gratuity.transaction.id -> {
                when {
                    // Only Total, Extra and Percent are supported. This check runs before the
                    // version check, so an unsupported type is rejected regardless of the reader
                    // software version.
                    gratuity.requestType !is GratuityRequestType.Total &&
                            gratuity.requestType !is GratuityRequestType.Extra &&
                            gratuity.requestType !is GratuityRequestType.Percent -> {
                        DatecsReader.State.GratuityTypeNotSupported(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            gratuity.requestType,
                            gratuity.maxPercentage,
                            gratuity.allowCents
                        )
                    }

                    // The reader software must be at least the minimum version the request type
                    // declares. A lower version gets the same GratuityTypeNotSupported state as an
                    // unknown type.
                    current.info.software.softwareVersionCode < gratuity.requestType.minPAVersionCode -> {
                        DatecsReader.State.GratuityTypeNotSupported(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            gratuity.requestType,
                            gratuity.maxPercentage,
                            gratuity.allowCents
                        )
                    }

                    else -> {
                        // Rejected requests above never call sequence.nextValue(), so only
                        // requests that are actually sent advance the counter.
                        when (current) {
                            is DatecsReader.State.TransactionStarted -> {
                                DatecsReader.State.WaitingForGratuity(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    gratuity.transaction,
                                    gratuity.requestType,
                                    gratuity.maxPercentage,
                                    gratuity.allowCents,
                                    gratuity.command.toCroneCommand(sequence.nextValue())
                                )
                            }

                            is DatecsReader.State.GratuityErrorMessageShown -> {
                                DatecsReader.State.WaitingForGratuity(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    gratuity.transaction,
                                    gratuity.requestType,
                                    gratuity.maxPercentage,
                                    gratuity.allowCents,
                                    gratuity.command.toCroneCommand(sequence.nextValue())
                                )
                            }

                            // A transaction that already ended ignores the gratuity request
                            is DatecsReader.State.TransactionDeclined,
                            is TransactionReaderStates.Failing,
                            is TransactionReaderStates.Completed -> {
                                current
                            }

                            else -> {
                                throwIfConnected(current, gratuity)
                            }
                        }
                    }
                }
            }

            else -> {
                current
            }
        }
    }

    /**
     * Cancellation is only valid after CancelGratuityRequested for the same transaction id. The
     * gratuity parameters carry over so the canceling state still knows what was asked.
     */
    private fun reduce(current: ReaderState, gratuity: Action.CancelGratuity): ReaderState {
        return when {
            current is DatecsReader.State.CancelGratuityRequested &&
                    current.transaction.id == gratuity.id -> {
                DatecsReader.State.CancelingGratuity(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    gratuity.reason
                )
            }

            else -> {
                throwIfConnected(current, gratuity)
            }
        }
    }

    /**
     * A gratuity failure before or after the tip is entered declines the transaction with no
     * decline type.
     */
    private fun reduce(current: ReaderState, gratuity: Action.FailGratuity): ReaderState {
        return when {
            current is DatecsReader.State.TransactionStarted &&
                    current.transaction.id == gratuity.id -> {
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    declineType = null,
                    gratuity.reason
                )
            }

            current is DatecsReader.State.GratuityProvided &&
                    current.transaction.id == gratuity.id -> {
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    declineType = null,
                    gratuity.reason
                )
            }

            else -> {
                throwIfConnected(current, gratuity)
            }
        }
    }

    /**
     * The transaction from the action replaces the stored one. An unsupported gratuity type does
     * not stop the payment; it also continues to HasGratuityValue.
     */
    private fun reduce(current: ReaderState, value: Action.SetGratuityValue): ReaderState {
        return when {
            current is DatecsReader.State.TransactionStarted &&
                    current.transaction.id == value.transaction.id -> {
                DatecsReader.State.HasGratuityValue(
                    current.info,
                    current.stats,
                    current.configuration,
                    value.transaction
                )
            }

            current is DatecsReader.State.GratuityProvided &&
                    current.transaction.id == value.transaction.id -> {
                DatecsReader.State.HasGratuityValue(
                    current.info,
                    current.stats,
                    current.configuration,
                    value.transaction
                )
            }

            current is DatecsReader.State.GratuityTypeNotSupported &&
                    current.transaction.id == value.transaction.id -> {
                DatecsReader.State.HasGratuityValue(
                    current.info,
                    current.stats,
                    current.configuration,
                    value.transaction
                )
            }

            else -> {
                throwIfConnected(current, value)
            }
        }
    }

    /**
     * Error messages are only shown for a provided gratuity on the same transaction. The request
     * parameters are kept so a retry can reuse them.
     */
    private fun reduce(
        current: ReaderState,
        message: Action.ShowGratuityErrorMessage
    ): ReaderState {
        return when {
            current is DatecsReader.State.GratuityProvided &&
                    current.transaction.id == message.id -> {
                DatecsReader.State.ShowingGratuityErrorMessage(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    message.error,
                    message.message
                )
            }

            else -> {
                throwIfConnected(current, message)
            }
        }
    }

    /**
     * An installment failure declines the transaction, either before the installment prompt or
     * while waiting for it.
     */
    private fun reduce(current: ReaderState, installment: Action.FailInstallment): ReaderState {
        return when {
            current is DatecsReader.State.HasGratuityValue &&
                    current.transaction.id == installment.id -> {
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    declineType = null,
                    reason = installment.reason
                )
            }

            current is DatecsReader.State.WaitingForInstallment &&
                    current.transaction.id == installment.id -> {
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    declineType = null,
                    reason = installment.reason
                )
            }

            else -> {
                throwIfConnected(current, installment)
            }
        }
    }

}
