package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

/**
 * Each reduce overload maps the current ReaderState and one action to the next state.
 * Transaction-scoped actions are matched on transaction id before any change is made.
 */
internal class DatecsReaderV3(
    private val bluetoothAddress: String,
    private val state: com.torlatro.sdk.commons.state.State<ReaderState>
) : DatecsReader, MultiTransportReader {

    /**
     * Approval is accepted only from these four states, and only for the same transaction id. A
     * different id leaves the state unchanged, and any other state goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionApproved): ReaderState {
        return when (current) {
            is DatecsReader.State.TransactionValidated -> {
                if (current.transaction.id == action.id) {
                    DatecsReader.State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.payload,
                        current.isDetachedFromReader
                    )
                } else {
                    current
                }
            }
            is DatecsReader.State.SignatureCollected -> {
                if (current.transaction.id == action.id) {
                    DatecsReader.State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.payload,
                        current.isDetachedFromReader
                    )
                } else {
                    current
                }
            }
            is DatecsReader.State.TransactionAuthFastContactlessApproved -> {
                // This is the only path that sets authFastApproved to true.
                if (current.transaction.id == action.id) {
                    DatecsReader.State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.payload,
                        current.isDetachedFromReader,
                        authFastApproved = true
                    )
                } else {
                    current
                }
            }
            is DatecsReader.State.TransactionAuthParseOnlineAuthEventDone -> {
                // This path passes false for isDetachedFromReader instead of carrying the current
                // flag.
                if (current.transaction.id == action.id) {
                    DatecsReader.State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.payload,
                        false
                    )
                } else {
                    current
                }
            }
            else -> throwIfConnected(current, action)
        }
    }

    /**
     * Only TransactionReaderStates whose transaction id matches can be canceled. Each state maps
     * to its own cancel path, and transaction states not listed keep the current state.
     */
    private inline fun reduce(current: ReaderState, action: Action.CancelTransaction) =
        when (current) {
            is TransactionReaderStates -> {
                if (current.transaction.id == action.transactionId) {
                    when (current) {
                        is DatecsReader.State.TransactionStarted -> {
                            // Only this branch passes showFailureMessage from the action.
                            // WaitingForInstallment leaves it at the constructor default, while
                            // HasDescriptors, GratuityErrorMessageShown and
                            // GratuityTypeNotSupported always pass true.
                            DatecsReader.State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                action.reason,
                                action.showFailureMessage
                            )
                        }
                        is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                            // Stays in the same state with the message and prompt kept; only the
                            // cancel reason from the action is added.
                            // TransactionFetchingCardState, TransactionInitializing and
                            // ShowingGratuityErrorMessage follow the same pattern.
                            DatecsReader.State.ShowingWaitingForInstallmentMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.options,
                                current.message,
                                action.reason,
                                current.readerPrompt

                            )
                        }
                        is DatecsReader.State.WaitingForInstallment -> {
                            DatecsReader.State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                action.reason
                            )
                        }
                        is DatecsReader.State.FetchDescriptorsBatch -> DatecsReader.State.FetchDescriptorsCanceled(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            action.reason
                        )
                        is DatecsReader.State.HasDescriptors -> DatecsReader.State.TransactionDeclined(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            null,
                            action.reason,
                            true
                        )
                        is DatecsReader.State.WaitingForGratuity -> {
                            // Keeps requestType, maxPercentage and allowCents so the gratuity
                            // request being canceled is still described. ShowingTippingAmountError
                            // takes the same route.
                            DatecsReader.State.CancelGratuityRequested(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.requestType,
                                current.maxPercentage,
                                current.allowCents,
                                action.reason
                            )
                        }
                        is DatecsReader.State.ShowingGratuityErrorMessage -> {
                            DatecsReader.State.ShowingGratuityErrorMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.requestType,
                                current.maxPercentage,
                                current.allowCents,
                                current.error,
                                current.message,
                                action.reason,
                                current.readerPrompt
                            )
                        }
                        is DatecsReader.State.ShowingTippingAmountError -> {
                            DatecsReader.State.CancelGratuityRequested(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.requestType,
                                current.maxPercentage,
                                current.allowCents,
                                action.reason
                            )
                        }
                        is DatecsReader.State.GratuityErrorMessageShown -> {
                            DatecsReader.State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                action.reason,
                                true
                            )
                        }
                        is DatecsReader.State.TransactionFetchingCardState -> DatecsReader.State.TransactionFetchingCardState(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.descriptors,
                            current.context,
                            current.command,
                            action.reason
                        )
                        is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.descriptors,
                            current.context,
                            current.command,
                            action.reason
                        )
                        is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionCanceling(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            action.reason,
                            hasNoDescriptors = false
                        )
                        is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionCanceling(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            action.reason,
                            hasNoDescriptors = false
                        )
                        is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntranceCanceledByApp(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.digits,
                            current.descriptors,
                            current.context
                        )
                        is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.OnlinePinEntranceCanceledByApp(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.digits,
                            current.transactionConfig
                        )
                        is DatecsReader.State.SignatureCollecting -> DatecsReader.State.SignatureCanceled(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            current.merchantInfo,
                            current.payload
                        )
                        is DatecsReader.State.GratuityTypeNotSupported -> {
                            DatecsReader.State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                action.reason,
                                true
                            )
                        }
                        else -> current
                    }
                } else {
                    // not a current transaction, drops effect
                    current
                }
            }
            else -> {
                // cannot be canceled, drops effect
                current
            }
        }

    /**
     * Accepted only from Configured or WaitingForAmount. A repeat SetReady while SwitchingToReady
     * or SwitchingToWaitingForAmount is in progress keeps the current state, and any other state
     * goes to throwIfConnected.
     */
    private inline fun reduce(current: ReaderState, action: Action.SetReady) =
        when (current) {
            is DatecsReader.State.Configured -> {
                // Runs only on the Configured path, before the next state is built. A return from
                // WaitingForAmount does not call it.
                DatecsV3CrashHub.onReaderReady(bluetoothAddress)
                // showIdle picks between SwitchingToReady, which carries the banner message and
                // prompt, and going straight to Ready.
                val state = if (action.showIdle) {
                    DatecsReader.State.SwitchingToReady(
                        current.info,
                        current.stats,
                        current.configuration,
                        action.message,
                        action.readerPrompt
                    )
                } else {
                    DatecsReader.State.Ready(current.info, current.stats, current.configuration)
                }
                // The chosen state is not returned directly but passed on together with the
                // brightness level stored in stats.
                createSwitchingBrightnessOrNext(
                    brightnessLevel = current.stats.getBrightnessLevel(),
                    nextState = state,
                )
            }
            is DatecsReader.State.WaitingForAmount -> {
                val state = if (action.showIdle) {
                    DatecsReader.State.SwitchingToReady(
                        current.info,
                        current.stats,
                        current.configuration,
                        action.message,
                        action.readerPrompt
                    )
                } else {
                    DatecsReader.State.Ready(current.info, current.stats, current.configuration)
                }
                createSwitchingBrightnessOrNext(
                    brightnessLevel = current.stats.getBrightnessLevel(),
                    nextState = state,
                )
            }
            is DatecsReader.State.SwitchingToReady,
            is DatecsReader.State.SwitchingToWaitingForAmount -> current
            else -> throwIfConnected(current, action)
        }

    /**
     * Accepted only from Configured or Ready, and it always goes through
     * SwitchingToWaitingForAmount. Unlike SetReady, this path has no brightness step and no
     * showIdle choice.
     */
    private inline fun reduce(current: ReaderState, action: Action.SetWaitingForAmount) =
        when (current) {
            is DatecsReader.State.Configured ->  DatecsReader.State.SwitchingToWaitingForAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                bannerMessage = action.message,
                readerPrompt = action.readerPrompt,
            )
            is DatecsReader.State.Ready ->  DatecsReader.State.SwitchingToWaitingForAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                bannerMessage = action.message,
                readerPrompt = action.readerPrompt,
            )
            is DatecsReader.State.SwitchingToReady,
            is DatecsReader.State.SwitchingToWaitingForAmount -> current
            else -> throwIfConnected(current, action)
        }

    /**
     * Only a completed transaction can be stopped. The next step then fetches battery stats.
     */
    private inline fun reduce(current: ReaderState, action: Action.StopTransaction) =
        when (current) {
            is DatecsReader.State.TransactionCompleted -> {
                DatecsReader.State.FetchingBatteryStats(
                    current.info,
                    current.configuration,
                    current.stats
                )
            }
            else -> throwIfConnected(current, action)
        }

    /**
     * Unlike the other reducers, an unlisted state keeps the current state instead of going to
     * throwIfConnected. A transaction id that doesn't match also leaves the state unchanged.
     */
    private inline fun reduce(current: ReaderState, action: Action.CompleteTransaction) =
        when (current) {
            is DatecsReader.State.CardIsRemoved -> {
                if (current.transaction.id == action.transactionId) {
                    DatecsReader.State.TransactionCompleted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction
                    )
                } else {
                    current
                }
            }
            is DatecsReader.State.ThankYouMessageShown -> {
                if (current.transaction.id == action.transactionId) {
                    DatecsReader.State.TransactionCompleted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction
                    )
                } else {
                    current
                }
            }
            is DatecsReader.State.PaymentCanceledMessageShown -> {
                if (current.transaction.id == action.transactionId) {
                    DatecsReader.State.TransactionCompleted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction
                    )
                } else {
                    current
                }
            }
            is DatecsReader.State.TransactionApproved -> {
                if (current.transaction.id == action.transactionId) {
                    // Only a transaction detached from the reader completes straight from
                    // TransactionApproved, keeping its config and payload.
                    if (current.isDetachedFromReader) {
                        DatecsReader.State.TransactionCompletedDetachedFromReader(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            current.payload
                        )
                    } else {
                        // A matching approved transaction that is still attached to the reader
                        // cannot be completed here, and this throws whether or not the reader is
                        // connected.
                        throw UnexpectedActionForState(current, action)
                    }
                } else {
                    // not a current transaction, drops effect
                    current
                }
            }
            else -> current
        }

    /**
     * An update can start only from Configured.
     */
    private fun reduce(current: ReaderState, updating: Action.SetUpdating): ReaderState {
        return when (current) {
            is DatecsReader.State.Configured -> {
                val switchingToUpdating = DatecsReader.State.SwitchingToUpdating(
                    current.info,
                    current.stats,
                    current.configuration,
                    updating.message,
                    updating.readerPrompt
                )
                createSwitchingBrightnessOrNext(switchingToUpdating.stats.getBrightnessLevel(), switchingToUpdating)
            }
            else -> throwIfConnected(current, updating)
        }
    }

    /**
     * Only an UpdateStarted whose status is still Preparing moves to InProgress, so a repeated
     * progress action is ignored. A non-updating state is ignored too.
     */
    private fun reduce(current: ReaderState, progress: Action.UpdateSetInProgress): ReaderState {
        return when (current) {
            is ReaderState.Updating -> {
                if (current is DatecsReader.State.UpdateStarted) {
                    when (current.stats.updateStatus) {
                        is DatecsSoftwareUpdater.Status.Preparing -> {
                            // InProgress starts with an empty first list, and the commands and
                            // context come from the action.
                            val updateStatus = DatecsSoftwareUpdater.Status.InProgress(
                                emptyList(),
                                progress.commands,
                                progress.context
                            )

                            DatecsReader.State.UpdateStarted(
                                current.info,
                                current.stats.copy(updateStatus = updateStatus),
                                current.configuration
                            )
                        }
                        else -> current
                    }
                } else {
                    // An Updating state other than UpdateStarted cannot take progress.
                    throwIfConnected(current, progress)
                }
            }
            else -> current
        }

    }

    /**
     * Only UpdateStarted becomes UpdateFailed with the action's error. Other UpdateReaderStates
     * and non-updating states are left unchanged.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateSetFailed): ReaderState {
        return when (current) {
            is ReaderState.Updating -> {
                when (current) {
                    is DatecsReader.State.UpdateStarted -> {
                        DatecsReader.State.UpdateFailed(
                            current.info,
                            current.stats,
                            current.configuration,
                            failed.error
                        )
                    }
                    is UpdateReaderStates -> {
                        current
                    }
                    else -> throwIfConnected(current, failed)
                }
            }
            else -> current
        }
    }

    /**
     * Extends AssertionError, which is an Error rather than an Exception, so a catch of Exception
     * does not stop it.
     */
    class UnexpectedActionForState(current: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $current")
}
