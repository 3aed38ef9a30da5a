package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Completed
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Failing
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState.Disconnected
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates.Rebooting
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.CancelGratuityRequested
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.CancelingGratuity
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationCommunicationFinished
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationFailing
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationResult
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationStarted
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationStarting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Disconnecting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.DisplayApprovedMessage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchDescriptorsBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchDescriptorsCanceled
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchUpdateDescriptors
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchUpdateDescriptorsBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchingBatteryStats
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.GratuityErrorMessageShown
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.GratuityProvided
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.GratuityTypeNotSupported
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.HasDescriptors
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.HasFinalAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.HasGratuityValue
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Invalid
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.NotConfigured
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.PairingFinished
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Ready
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthBatchWaiting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessCommandFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionDeclined
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionStarted
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Unauthorized
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Unknown
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateBatching
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateStarted
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.VerifyKey
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.WaitingForAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.WaitingForGratuity
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

/**
 * Each reduce overload maps one action to the next reader state. An action that does not fit the
 * current state either leaves it unchanged or returns the result of throwIfConnected, depending on
 * the overload.
 */
internal class DatecsReaderV3(
) : DatecsReader,
    MultiTransportReader {
    /**
     * One sequence per reader instance, shared by every reduction that builds a crone command.
     */
    private val sequence = SequenceNumberImpl()

    private fun reduce(current: ReaderState, action: Action.SetEncryption): ReaderState =
        when (current) {
            is Unauthorized -> VerifyKey(action.encryption)
            is PairingFinished -> {
                // The transport encryption is applied inside the reducer, before Unknown is
                // returned. Reducing this action has that side effect whether or not the returned
                // state is kept.
                setTransportEncryption(action.encryption)
                Unknown
            }
            else -> current
        }

    /**
     * Only an unauthorized reader can be marked invalid. Any other state goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, action: Action.SetKeyIsInvalid): ReaderState =
        when (current) {
            is Unauthorized -> Invalid
            else -> throwIfConnected(current, action)
        }

    /**
     * A timeout during an auth batch that already holds an approved payload keeps the transaction
     * alive as a fast contactless failure instead of disconnecting. Only the payload's presence is
     * checked; the payload itself is not passed on.
     */
    private fun reduce(current: ReaderState, action: Action.CommandTimeout): ReaderState =
        when (current) {
            is TransactionAuthBatchWaiting ->
                current.approvedPayload
                    ?.let {
                        TransactionAuthFastContactlessCommandFailed(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                        )
                    } ?: Disconnecting
            is DisplayApprovedMessage ->
                if (current.isFastContactlessTx) {
                    // Only a fast contactless transaction keeps its approved payload on failure.
                    // Any other approved message display disconnects.
                    TransactionAuthFcDisplayApprovedMessageFailed(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload,
                    )
                } else {
                    Disconnecting
                }
            is Disconnected,
            is Rebooting,
            -> current
            else -> Disconnecting
        }

    /**
     * This reduces exactly like CommandTimeout, so a change to one branch here has to be made
     * there as well.
     */
    private fun reduce(current: ReaderState, action: Action.CommandNotSent): ReaderState =
        when (current) {
            is TransactionAuthBatchWaiting ->
                current.approvedPayload
                    ?.let {
                        TransactionAuthFastContactlessCommandFailed(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                        )
                    } ?: Disconnecting
            is DisplayApprovedMessage ->
                if (current.isFastContactlessTx) {
                    TransactionAuthFcDisplayApprovedMessageFailed(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload,
                    )
                } else {
                    Disconnecting
                }
            is Disconnected,
            is Rebooting,
            -> current
            else -> Disconnecting
        }

    /**
     * Configuration can start only from NotConfigured. From any other state the request is
     * ignored.
     */
    private fun reduce(current: ReaderState, action: Action.ConfigurationStart): ReaderState =
        when (current) {
            is NotConfigured ->
                ConfigurationStarting(
                    current.info,
                    action.message,
                    action.context,
                )
            else -> current
        }

    /**
     * Every batch starts with an empty result list. A further batch sent from ConfigurationResult
     * begins a new round rather than adding to the previous one.
     */
    private fun reduce(current: ReaderState, action: Action.ConfigurationBatch): ReaderState =
        when (current) {
            is ConfigurationStarted ->
                ConfigurationBatch(
                    current.info,
                    current.configurationContext,
                    action.commands,
                    emptyList(),
                    action.context,
                )
            is ConfigurationResult ->
                ConfigurationBatch(
                    current.info,
                    current.configurationContext,
                    action.commands,
                    emptyList(),
                    action.context,
                )
            else -> current
        }

    /**
     * Only these four configuration states take the failure. ConfigurationStarting is not among
     * them, so a failure reported there leaves the state as it is.
     */
    private fun reduce(current: ReaderState, action: Action.ConfigurationFailed): ReaderState =
        when (current) {
            is ConfigurationStarted -> ConfigurationFailing(current.info, action.error, action.message)
            is ConfigurationBatch -> ConfigurationFailing(current.info, action.error, action.message)
            is ConfigurationCommunicationFinished -> ConfigurationFailing(current.info, action.error, action.message)
            is ConfigurationResult -> ConfigurationFailing(current.info, action.error, action.message)
            else -> current
        }

    /**
     * The named commands and support flags are recorded only after a batch result; from any other
     * state the action is ignored.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.FinishConfigurationCommand,
    ): ReaderState =
        when (current) {
            is ConfigurationResult ->
                ConfigurationCommunicationFinished(
                    current.info,
                    action.namedCommands,
                    action.softwareUpdate,
                    action.pinByPassSupport,
                    action.storeAndForwardSupported,
                )
            else -> current
        }

    /**
     * Configuration can finish straight from ConfigurationStarted, skipping the batch rounds, or
     * after the batch communication has finished.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.ConfigurationDone,
    ): ReaderState =
        when (current) {
            is ConfigurationCommunicationFinished ->
                FetchUpdateDescriptors(
                    current.info,
                    action.configuration,
                )
            is ConfigurationStarted ->
                FetchUpdateDescriptors(
                    current.info,
                    action.configuration,
                )
            else -> throwIfConnected(current, action)
        }

    private fun reduce(
        current: ReaderState,
        action: Action.ConfigurationBatchResult,
    ): ReaderState =
        when (current) {
            is ConfigurationBatch ->
                ConfigurationResult(
                    current.info,
                    current.configurationContext,
                    action.result,
                    action.context,
                )
            else -> throwIfConnected(current, action)
        }

    /**
     * Returning from ConfigurationFailed to NotConfigured keeps the reader info, so
     * ConfigurationStart can be accepted again.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetNotConfiguredState,
    ): ReaderState =
        when (current) {
            is ConfigurationFailed -> NotConfigured(current.info)
            else -> throwIfConnected(current, action)
        }

    /**
     * The descriptor batch starts with an empty result list and keeps the configuration already
     * obtained.
     */
    private fun reduce(current: ReaderState, action: Action.UpdateDescriptorsBatch): ReaderState =
        when (current) {
            is FetchUpdateDescriptors ->
                FetchUpdateDescriptorsBatch(
                    current.info,
                    current.configuration,
                    action.commands,
                    emptyList(),
                    action.context,
                )
            else -> throwIfConnected(current, action)
        }

    /**
     * Both the unbatched and the batched descriptor fetch lead to battery stats. Stats are built
     * new from the reported status alone.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateDescriptorsDone,
    ): ReaderState =
        when (current) {
            is FetchUpdateDescriptors -> {
                FetchingBatteryStats(
                    current.info,
                    current.configuration,
                    CardReaderStats.create(status = action.status),
                )
            }
            is FetchUpdateDescriptorsBatch -> {
                FetchingBatteryStats(
                    current.info,
                    current.configuration,
                    CardReaderStats.create(status = action.status),
                )
            }
            else -> throwIfConnected(current, action)
        }

    /**
     * A failed update descriptor fetch is handled as a configuration failure and follows the same
     * failing path.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateDescriptorsFailed,
    ): ReaderState =
        when (current) {
            is FetchUpdateDescriptors -> {
                ConfigurationFailing(
                    current.info,
                    action.error,
                    action.message,
                )
            }
            is FetchUpdateDescriptorsBatch -> {
                ConfigurationFailing(
                    current.info,
                    action.error,
                    action.message,
                )
            }
            else -> throwIfConnected(current, action)
        }

    private fun reduce(
        current: ReaderState,
        action: Action.StartTransaction,
    ): ReaderState {
        // UpdateBatching keeps its in-flight command and only stores the transaction. It is not a
        // TransactionStarted, so it does not switch brightness either. The other update states
        // drop the update and start the transaction at once.
        val newState =
            when (current) {
                is Ready ->
                    TransactionStarted(
                        current.info,
                        current.stats,
                        current.configuration,
                        action.transaction,
                    )
                is WaitingForAmount ->
                    TransactionStarted(
                        current.info,
                        current.stats,
                        current.configuration,
                        action.transaction,
                    )
                is UpdateStarted ->
                    TransactionStarted(
                        current.info,
                        current.stats,
                        current.configuration,
                        action.transaction,
                    )
                is UpdateFailed ->
                    TransactionStarted(
                        current.info,
                        current.stats,
                        current.configuration,
                        action.transaction,
                    )
                is UpdateBatch ->
                    TransactionStarted(
                        current.info,
                        current.stats,
                        current.configuration,
                        action.transaction,
                    )
                is UpdateBatching ->
                    UpdateBatching(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.command,
                        action.transaction,
                    )
                else -> throwIfConnected(current, action)
            }

        // A started transaction switches the reader display to full brightness first
        return if (newState is TransactionStarted) createSwitchingBrightnessOrNext(100, newState) else newState
    }

    /**
     * Descriptor fetching needs a final amount first. The batch starts with no results.
     */
    private fun reduce(current: ReaderState, action: Action.DescriptorFetcherBatch): ReaderState =
        when (current) {
            is HasFinalAmount -> {
                FetchDescriptorsBatch(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    action.commands,
                    emptyList(),
                )
            }
            else -> throwIfConnected(current, action)
        }

    /**
     * A descriptor fetch failure declines the transaction with the action's reason and no
     * throwable.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.DescriptorFetcherFailed,
    ): ReaderState =
        when (current) {
            is HasFinalAmount -> {
                TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    throwable = null,
                    reason = action.reason,
                )
            }
            else -> throwIfConnected(current, action)
        }

    /**
     * If descriptor fetching was canceled before the result arrived, the descriptors are
     * discarded. The transaction is declined with the reason stored when it was canceled.
     */
    private fun reduce(current: ReaderState, action: Action.SetHasDescriptors): ReaderState =
        when (current) {
            is FetchDescriptorsCanceled ->
                TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    throwable = null,
                    reason = current.reason,
                )
            is FetchDescriptorsBatch ->
                HasDescriptors(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    action.descriptors,
                )
            else -> throwIfConnected(current, action)
        }

    private fun reduce(
        current: ReaderState,
        action: Action.RequestGratuity,
    ): ReaderState {
        // A gratuity request applies only while the reader is in a transaction state for the same
        // transaction id. A request for another transaction, or one arriving outside any
        // transaction state, returns the current state unchanged instead of going to
        // throwIfConnected.
        if (current is TransactionReaderStates && current.transaction.id == action.transaction.id) {
            // Only Total, Extra and Percent count as supported. Any other request type is
            // unsupported whatever the reader version is.
            val supportedGratuityType =
                when (action.requestType) {
                    is GratuityRequestType.Total,
                    -> true
                    is GratuityRequestType.Extra,
                    -> true
                    is GratuityRequestType.Percent,
                    -> true
                    else -> false
                }
            // The reader's software version must reach the type's minimum. For example, a minimum
            // of 400 with a reader at 399 gives GratuityTypeNotSupported, while 400 passes.
            val gratuityTypeSupported =
                supportedGratuityType && current.info.software.softwareVersionCode >= action.requestType.minPAVersionCode
            val newState =
                when {
                    // The support check is evaluated before any state check. An unsupported type
                    // therefore moves every matching transaction state to
                    // GratuityTypeNotSupported, including states the later branches would have
                    // kept.
                    !gratuityTypeSupported ->
                        GratuityTypeNotSupported(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            action.requestType,
                            action.maxPercentage,
                            action.allowCents,
                        )
                    // Each WaitingForGratuity takes the next value from the shared sequence for
                    // its crone command. No other path in this function advances the counter.
                    current is TransactionStarted ||
                        current is GratuityErrorMessageShown ->
                        WaitingForGratuity(
                            current.info,
                            current.stats,
                            current.configuration,
                            action.transaction,
                            action.requestType,
                            action.maxPercentage,
                            action.allowCents,
                            action.command.toCroneCommand(sequence.nextValue()),
                        )
                    // A late request after the transaction is declined, failing or completed is
                    // dropped. The return exits the whole function with the current state, so it
                    // never reaches newState.
                    current is TransactionDeclined || current is Failing || current is Completed ->
                        return current
                    else -> throwIfConnected(current, action)
                }

            return newState
        }
        return current
    }

    private fun reduce(
        current: ReaderState,
        action: Action.CancelGratuity,
    ): ReaderState {
        val current =
            when (current) {
                is CancelGratuityRequested -> {
                    if (current.transaction.id == action.id) {
                        // Canceling keeps the request type, maximum percentage and cents setting
                        // of the pending request. A mismatched transaction id goes to
                        // throwIfConnected.
                        CancelingGratuity(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.requestType,
                            current.maxPercentage,
                            current.allowCents,
                            action.reason,
                        )
                    } else {
                        return throwIfConnected(current, action)
                    }
                }
                else ->
                    return throwIfConnected(current, action)
            }
        return current
    }

    /**
     * Failing the gratuity declines the transaction only from TransactionStarted or
     * GratuityProvided with a matching id. No throwable is attached.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.FailGratuity,
    ): ReaderState {
        val current =
            when (current) {
                is TransactionStarted -> {
                    if (current.transaction.id == action.id) {
                        TransactionDeclined(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            throwable = null,
                            reason = action.reason,
                        )
                    } else {
                        return throwIfConnected(current, action)
                    }
                }
                is GratuityProvided -> {
                    if (current.transaction.id == action.id) {
                        TransactionDeclined(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            throwable = null,
                            reason = action.reason,
                        )
                    } else {
                        return throwIfConnected(current, action)
                    }
                }
                else ->
                    return throwIfConnected(current, action)
            }
        return current
    }

    /**
     * The new state takes the transaction from the action, not the current one, so the stored
     * transaction is replaced by the one carrying the gratuity.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetGratuityValue,
    ): ReaderState {
        val current =
            when (current) {
                is TransactionStarted -> {
                    if (current.transaction.id == action.transaction.id) {
                        HasGratuityValue(
                            current.info,
                            current.stats,
                            current.configuration,
                            action.transaction,
                        )
                    } else {
                        return throwIfConnected(current, action)
                    }
                }
                is GratuityProvided -> {
                    if (current.transaction.id == action.transaction.id) {
                        // Only a GratuityProvided source has a tipping completed event to carry
                        // forward. The other sources build HasGratuityValue without one.
                        HasGratuityValue(
                            current.info,
                            current.stats,
                            current.configuration,
                            action.transaction,
                            current.tippingCompletedEvent,
                        )
                    } else {
                        return throwIfConnected(current, action)
                    }
                }
                is GratuityTypeNotSupported -> {
                    if (current.transaction.id == action.transaction.id) {
                        HasGratuityValue(
                            current.info,
                            current.stats,
                            current.configuration,
                            action.transaction,
                        )
                    } else {
                        return throwIfConnected(current, action)
                    }
                }
                else ->
                    return throwIfConnected(current, action)
            }
        return current
    }
}
