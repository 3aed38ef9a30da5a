package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

/**
 * Each reduce takes the current reader state and one action and returns the next state. Most
 * reducers return the current state unchanged when the state does not fit or the transaction id
 * differs, so an action meant for another transaction has no effect.
 */
class DatecsReaderV2 : DatecsReader, MultiTransportReader {

    private val state: com.torlatro.sdk.commons.state.State<ReaderState>

    /**
     * A restart only applies to a fast-contactless decline of the same transaction. A detached
     * transaction fails with the action's failureReason. Otherwise the reader returns to
     * HasFinalAmount with the action's transaction, so a restart can replace the transaction
     * object.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerFastContactlessRestart): ReaderState =
        when (current) {
            is State.TransactionAuthFastContactlessDeclined -> {
                if (current.transaction.id == action.transaction.id) {
                    if (current.isDetachedFromReader) {
                        State.TransactionFailedDetachedFromReader(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.failureReason
                        )
                    } else {
                        // This builds HasFinalAmount from action.transaction, not
                        // current.transaction, and the current transactionConfig is not carried
                        // over.
                        State.HasFinalAmount(
                            current.info,
                            current.stats,
                            current.configuration,
                            action.transaction
                        )
                    }
                } else current
            }
            else -> current
        }

    /**
     * Validation succeeds only from TransactionValidating for the same id. The action's payload is
     * stored and the detached flag is kept, so a later approval can still see it.
     */
    private fun reduce(current: ReaderState, action: Action.SetTransactionValidated): ReaderState =
        when (current) {
            is State.TransactionValidating -> {
                if (current.transaction.id == action.id) {
                    State.TransactionValidated(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.payload,
                        current.isDetachedFromReader
                    )
                } else current
            }
            else -> current
        }

    /**
     * Follows the same rule as the fast-contactless restart: a detached transaction fails, and an
     * attached one goes back to HasFinalAmount with the action's transaction.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionValidationRestart): ReaderState =
        when (current) {
            is State.TransactionValidating -> {
                if (current.transaction.id == action.transaction.id) {
                    if (current.isDetachedFromReader) {
                        State.TransactionFailedDetachedFromReader(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.failureReason
                        )
                    } else {
                        State.HasFinalAmount(
                            current.info,
                            current.stats,
                            current.configuration,
                            action.transaction
                        )
                    }
                } else current
            }
            else -> current
        }

    /**
     * No transaction id is checked here, so a signature request applies to whichever validated or
     * fast-contactless-approved transaction is current. Any other state goes to throwIfConnected
     * instead of being silently ignored.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionRequireSignature): ReaderState =
        when (current) {
            is State.TransactionValidated -> {
                State.SignatureCollecting(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    action.merchantInfo,
                    action.payload,
                    action.message
                )
            }
            is State.TransactionAuthFastContactlessApproved -> {
                State.SignatureCollecting(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    action.merchantInfo,
                    action.payload,
                    action.message
                )
            }
            else -> throwIfConnected(current, action)
        }

    private fun reduce(current: ReaderState, action: Action.TransactionSignatureCollected): ReaderState =
        when (current) {
            is State.SignatureCollecting -> {
                if (current.transaction.id == action.id) {
                    // A collected signature always marks the transaction as attached to the
                    // reader, whatever the earlier state held.
                    State.SignatureCollected(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.merchantInfo,
                        current.payload,
                        action.signature,
                        isDetachedFromReader = false
                    )
                } else current
            }
            else -> current
        }

    /**
     * This matches the TransactionSignatureCollectorState type, not one concrete state, so every
     * signature-collector state with a matching id moves to TransactionDeclined.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionSignatureFailed): ReaderState =
        when (current) {
            is TransactionSignatureCollectorState -> {
                if (current.transaction.id == action.id) {
                    State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.reason
                    )
                } else current
            }
            else -> current
        }

    /**
     * A detached transaction ends in TransactionFailedDetachedFromReader and is not declined. Both
     * branches keep the action's reason.
     */
    private fun reduce(current: ReaderState, action: Action.SetValidationFailed): ReaderState =
        when (current) {
            is State.TransactionValidating -> {
                if (current.transaction.id == action.id) {
                    if (current.isDetachedFromReader) {
                        State.TransactionFailedDetachedFromReader(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.reason
                        )
                    } else {
                        State.TransactionDeclined(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.reason
                        )
                    }
                } else current
            }
            else -> current
        }

    /**
     * A card status check starts only after the approved message has been shown for the same
     * transaction. Any other state ignores it.
     */
    private fun reduce(current: ReaderState, action: Action.GetCardStatus): ReaderState =
            when (current) {
                is State.ApprovedMessageShown -> {
                    if (current.transaction.id == action.transactionId) {
                        State.WaitingCardStatus(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload
                        )
                    } else current
                }
                else -> current
            }

    /**
     * This matches the RemoveCardState.CardStatus type, so every state of that type with a
     * matching id can lead to the remove-card prompt.
     */
    private fun reduce(current: ReaderState, action: Action.ShowRemoveCardMessage): ReaderState =
            when (current) {
                is RemoveCardState.CardStatus -> {
                    if (current.transaction.id == action.command.transactionId) {
                        State.ShowingRemoveCardMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                                action.command
                        )
                    } else current
                }
                else -> current
            }

    /**
     * The card can be marked removed from three states: card present, approved message shown, or
     * remove-card message shown. This lets removal skip the status check and the remove-card
     * prompt.
     */
    private fun reduce(current: ReaderState, action: Action.RemoveCard): ReaderState =
            when (current) {
                is State.CardPresentStatus -> {
                    if (current.transaction.id == action.transactionId) {
                        State.CardIsRemoved(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload
                        )
                    } else current
                }
                is State.ApprovedMessageShown -> {
                    if (current.transaction.id == action.transactionId) {
                        State.CardIsRemoved(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload
                        )
                    } else current
                }
                is State.RemoveCardMessageShown -> {
                    if (current.transaction.id == action.transactionId) {
                        State.CardIsRemoved(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload
                        )
                    } else current
                }
                else -> current
            }

    /**
     * The fast-contactless flag is copied from the approved state so the message step keeps it.
     */
    private fun reduce(current: ReaderState, action: Action.ShowApprovedMessage): ReaderState =
        when (current) {
            is State.TransactionApproved -> {
                if (current.transaction.id == action.transactionId) {
                    State.DisplayApprovedMessage(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload,
                        action.message,
                        isFastContactlessTx = current.isFastContactlessTx
                    )
                } else current
            }
            else -> current
        }

    /**
     * Both the showing state and any TransactionReaderStates.Approved state lead to
     * ApprovedMessageShown, so the approved message can be marked shown without passing through
     * ShowingApprovedMessage.
     */
    private fun reduce(current: ReaderState, action: Action.SetApprovedMessageShown): ReaderState =
        when (current) {
            is State.ShowingApprovedMessage -> {
                if (current.transaction.id == action.transactionId) {
                    State.ApprovedMessageShown(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload
                    )
                } else current
            }
            is TransactionReaderStates.Approved -> {
                if (current.transaction.id == action.transactionId) {
                    State.ApprovedMessageShown(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload
                    )
                } else current
            }
            else -> current
        }

    /**
     * When showFailureMessage is false, the reader skips ShowingPaymentCanceledMessage, goes
     * straight to PaymentCanceledMessageShown, and the action's message is not used. Neither
     * target state takes transactionConfig.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.ShowPaymentCanceledMessage
    ): ReaderState =
        when(current) {
            is State.TransactionDeclined -> {
                if (current.transaction.id == action.transactionId) {
                    if (current.showFailureMessage) {
                        State.ShowingPaymentCanceledMessage(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.reason,
                            action.message,
                        )
                    } else {
                        State.PaymentCanceledMessageShown(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.reason
                        )
                    }
                } else current
            }
            else -> current
        }

    /**
     * A thank-you message is shown only after the card is removed for the same transaction.
     */
    private fun reduce(current: ReaderState, action: Action.ShowThankYouMessage): ReaderState =
            when (current) {
                is State.CardIsRemoved -> {
                    if (current.transaction.id == action.transactionId) {
                        State.ShowingThankYouMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                                action.message
                        )
                    } else current
                }
                else -> current
            }

    /**
     * An approval arriving in any state other than these three goes to throwIfConnected, like a
     * signature request, instead of returning the current state.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionApproved): ReaderState =
        when (current) {
            is State.TransactionValidated -> {
                if (current.transaction.id == action.id) {
                    State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.payload,
                        current.isDetachedFromReader
                    )
                } else current
            }
            is State.SignatureCollected -> {
                if (current.transaction.id == action.id) {
                    State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.payload,
                        current.isDetachedFromReader
                    )
                } else current
            }
            is State.TransactionAuthFastContactlessApproved -> {
                // Only this branch sets isFastContactlessTx to true. The other two branches leave
                // it at the constructor default, and ShowApprovedMessage later copies the flag
                // into DisplayApprovedMessage.
                if (current.transaction.id == action.id) {
                    State.TransactionApproved(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        action.payload,
                        current.isDetachedFromReader,
                        isFastContactlessTx = true
                    )
                } else current
            }
            else -> throwIfConnected(current, action)
        }
}
