package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.offline.toOfflineReceiptData

/**
 * Where a transition compares transaction ids, a mismatch returns the current state unchanged, so
 * an action left over from another transaction cannot move this one forward. Actions with no
 * branch of their own reach the final else and also leave the state as it is.
 */
class DatecsReaderV3(
    private val state: com.torlatro.sdk.commons.state.State<ReaderState>,
) : DatecsReader, MultiTransportReader {
    // Applies an action to the current reader state and returns the resulting state.
    private fun reduce(
        current: ReaderState,
        action: Action,
    ): ReaderState =
        when (action) {
            is Action.TransactionRequireSignature -> {
                // A signature can only be requested after validation or after a fast contactless
                // approval. From any other state the action is handed to throwIfConnected instead
                // of being ignored. Unlike most branches here, no transaction id is compared.
                when (current) {
                    is State.TransactionValidated ->
                        State.SignatureCollecting(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.merchantInfo,
                            action.payload,
                            action.message,
                            action.readerPrompt,
                        )

                    is State.TransactionAuthFastContactlessApproved ->
                        State.SignatureCollecting(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.merchantInfo,
                            action.payload,
                            action.message,
                            action.readerPrompt,
                        )

                    else ->
                        throwIfConnected(
                            current,
                            action,
                        )
                }
            }

            is Action.TransactionSignatureCollected -> {
                when (current) {
                    is State.SignatureCollecting ->
                        if (current.transaction.id == action.id) {
                            // The signature comes from the action, while the merchant info and
                            // payload are carried over from the collecting state. The last
                            // argument always starts as false.
                            State.SignatureCollected(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.merchantInfo,
                                current.payload,
                                action.signature,
                                false,
                            )
                        } else {
                            current
                        }

                    else ->
                        current
                }
            }

            is Action.TransactionSignatureFailed -> {
                // This matches any TransactionSignatureCollectorState, not only
                // SignatureCollecting, so a signature failure declines the transaction from
                // whichever such state it arrives in.
                when (current) {
                    is TransactionSignatureCollectorState ->
                        if (current.transaction.id == action.id) {
                            State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                action.reason,
                            )
                        } else {
                            current
                        }

                    else ->
                        current
                }
            }

            is Action.SetValidationFailed -> {
                when (current) {
                    is State.TransactionValidating -> {
                        if (current.transaction.id == action.id) {
                            // A transaction detached from the reader ends in
                            // TransactionFailedDetachedFromReader rather than a plain decline,
                            // with the same reason taken from the action.
                            if (current.isDetachedFromReader) {
                                State.TransactionFailedDetachedFromReader(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    action.reason,
                                )
                            } else {
                                State.TransactionDeclined(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    action.reason,
                                )
                            }
                        } else {
                            current
                        }
                    }

                    else ->
                        current
                }
            }

            is Action.GetCardStatus -> {
                // Card status is only requested once the approved message has been shown. In every
                // other state this action has no effect.
                when (current) {
                    is State.ApprovedMessageShown ->
                        if (current.transaction.id == action.transactionId) {
                            State.WaitingCardStatus(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                            )
                        } else {
                            current
                        }

                    else ->
                        current
                }
            }

            is Action.ShowRemoveCardMessage -> {
                // This matches on the RemoveCardState.CardStatus type rather than a concrete
                // state, so any state implementing it can start the remove-card screens.
                when (current) {
                    is RemoveCardState.CardStatus ->
                        if (current.transaction.id == action.command.transactionId) {
                            val tip = current.transaction.gratuity as? GratuityInfo.Value
                            // Only a GratuityInfo.Value with an amount above zero selects the tip
                            // screen. A null gratuity, any other GratuityInfo type, or an amount
                            // of 0 all fall back to the plain remove-card message. For example, an
                            // amount of 150 goes to the tip screen and an amount of 0 does not.
                            if ((tip?.amount ?: 0L) > 0L) {
                                State.ShowingRemoveCardApprovedWithTip(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    current.payload,
                                    action.command,
                                )
                            } else {
                                State.ShowingRemoveCardMessage(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    current.payload,
                                    action.command,
                                )
                            }
                        } else {
                            current
                        }

                    is RemoveCardState.ShownRemoveCardApprovedWithTip ->
                        if (current.transaction.id == action.command.transactionId) {
                            // After the tip screen has been shown, the next ShowRemoveCardMessage
                            // for the same transaction moves on to the plain remove-card message.
                            // A tipped payment therefore shows two screens in turn, while an
                            // untipped one shows only the second.
                            State.ShowingRemoveCardMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                                action.command,
                            )
                        } else {
                            current
                        }

                    else -> current
                }
            }

            is Action.RemoveCard -> {
                // Card removal is accepted from four states, including ApprovedMessageShown, so a
                // card pulled before any remove-card prompt still reaches CardIsRemoved with the
                // payload preserved.
                when (current) {
                    is State.CardPresentStatus ->
                        if (current.transaction.id == action.transactionId) {
                            State.CardIsRemoved(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                            )
                        } else {
                            current
                        }

                    is State.ApprovedMessageShown ->
                        if (current.transaction.id == action.transactionId) {
                            State.CardIsRemoved(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                            )
                        } else {
                            current
                        }

                    is State.RemoveCardMessageShown ->
                        if (current.transaction.id == action.transactionId) {
                            State.CardIsRemoved(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                            )
                        } else {
                            current
                        }

                    is State.ShownRemoveCardApprovedWithTip ->
                        if (current.transaction.id == action.transactionId) {
                            State.CardIsRemoved(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                            )
                        } else {
                            current
                        }

                    else -> current
                }
            }

            is Action.ShowApprovedMessage ->
                when (current) {
                    is State.TransactionApproved ->
                        if (current.transaction.id == action.transactionId) {
                            // isFastContactlessTx is carried over unchanged from the approved
                            // state.
                            State.DisplayApprovedMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                                action.message,
                                action.readerPrompt,
                                current.isFastContactlessTx,
                            )
                        } else {
                            current
                        }

                    else ->
                        current
                }

            is Action.SetApprovedMessageShown ->
                when (current) {
                    is State.ShowingApprovedMessage -> {
                        // Branches are tried in order, so a state that is both
                        // ShowingApprovedMessage and TransactionReaderStates.Approved takes this
                        // first branch. Both branches build the same ApprovedMessageShown.
                        if (current.transaction.id == action.transactionId) {
                            State.ApprovedMessageShown(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                            )
                        } else {
                            current
                        }
                    }
                    is TransactionReaderStates.Approved -> {
                        // An Approved state that is not ShowingApprovedMessage moves straight to
                        // ApprovedMessageShown without a showing step.
                        if (current.transaction.id == action.transactionId) {
                            State.ApprovedMessageShown(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload
                            )
                        } else {
                            current
                        }
                    }
                    else -> current
                }

            is Action.ShowThankYouMessage ->
                when (current) {
                    is State.CardIsRemoved ->
                        if (current.transaction.id == action.transactionId) {
                            State.ShowingThankYouMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.payload,
                                action.message,
                                action.readerPrompt,
                            )
                        } else {
                            current
                        }
                    else -> current
                }

            is Action.ShowPaymentCanceledMessage ->
                when (current) {
                    is State.TransactionDeclined -> {
                        if (current.transaction.id == action.transactionId) {
                            // When showFailureMessage is false, the showing step is skipped and
                            // the state goes straight to PaymentCanceledMessageShown, leaving the
                            // action's message and prompt unused. Neither canceled-message state
                            // carries transactionConfig.
                            if (current.showFailureMessage) {
                                State.ShowingPaymentCanceledMessage(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.reason,
                                    action.message,
                                    action.readerPrompt,
                                )
                            } else {
                                State.PaymentCanceledMessageShown(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.reason,
                                )
                            }
                        } else {
                            current
                        }
                    }
                    else -> current
                }

            is Action.TransactionAuthorizerFastContactlessDeclinedOnHold ->
                when (current) {
                    is State.TransactionAuthBatch ->
                        State.TransactionAuthFastContactlessDeclinedOnHold(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.declinedPayload,
                            false,
                        )
                    is State.TransactionAuthBatchStandby ->
                        State.TransactionAuthFastContactlessDeclinedOnHold(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.declinedPayload,
                            false,
                        )
                    is State.OnlinePinEntrance,
                    is State.TransactionAuthFastContactlessDeclinedOnHold,
                    -> current
                    else -> throwIfConnected(current, action)
                }

            is Action.TransactionAuthorizerFastContactlessApproveOnHold ->
                when (current) {
                    is State.TransactionAuthBatch ->
                        State.TransactionAuthFastContactlessApproveOnHold(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.approvedPayload,
                            false,
                        )
                    is State.TransactionAuthBatchStandby ->
                        State.TransactionAuthFastContactlessApproveOnHold(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            action.approvedPayload,
                            false,
                        )
                    is State.OnlinePinEntrance,
                    is State.TransactionAuthFastContactlessApproveOnHold,
                    -> current
                    else -> throwIfConnected(current, action)
                }

            is Action.TransactionAuthorizerFastContactlessRestart ->
                when (current) {
                    is State.TransactionAuthFastContactlessDeclined -> {
                        // Only the ids are compared here. HasFinalAmount is built from
                        // action.transaction, not the current one, and drops transactionConfig, so
                        // the restarted flow starts from the transaction the action supplies.
                        if (current.transaction.id == action.transaction.id) {
                            // When the transaction is detached from the reader, the restart ends
                            // it as failed with the action's failureReason instead.
                            if (current.isDetachedFromReader) {
                                State.TransactionFailedDetachedFromReader(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    action.failureReason,
                                )
                            } else {
                                State.HasFinalAmount(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    action.transaction,
                                )
                            }
                        } else {
                            current
                        }
                    }
                    else -> current
                }

            is Action.TransactionAuthorizerFinishOfflineAuth -> {
                when (current) {
                    is State.TransactionAuthRequired -> {
                        // Offline auth can only be finished from TransactionAuthRequired. The
                        // online auth event from the action is stored on the new state.
                        if (current.transaction.id == action.id) {
                            State.TransactionAuthOfflineAuthFinishing(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                action.onlineAuthEvent,
                            )
                        } else {
                            current
                        }
                    }
                    else -> current
                }
            }

            is Action.TransactionAuthorizerParseOfflineOnlineAuth -> {
                when (current) {
                    is State.TransactionOfflineTxCompleted -> {
                        if (current.transaction.id == action.id) {
                            // The first element of onlineAuthEvent must be the raw ByteArray that
                            // the offline receipt is parsed from. An empty list throws
                            // IndexOutOfBoundsException and any other element type throws
                            // ClassCastException, so no state is returned in either case. The
                            // whole list is still kept on the new state next to the parsed
                            // receipt.
                            val receiptData = toOfflineReceiptData(action.onlineAuthEvent[0] as ByteArray)

                            State.TransactionAuthParseOnlineAuthEventDone(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                action.onlineAuthEvent,
                                receiptData,
                            )
                        } else {
                            current
                        }
                    }
                    else -> current
                }
            }

            is Action.TransactionAuthorizerFcCompletedDetachedFromReader -> {
                when (current) {
                    is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed -> {
                        // The approved payload comes from the action, not from the failed state,
                        // when a fast contactless payment whose approved message could not be
                        // displayed is completed.
                        if (current.transaction.id == action.id) {
                            State.TransactionCompletedDetachedFromReader(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                action.approvedPayload,
                            )
                        } else {
                            current
                        }
                    }

                    else ->
                        current
                }
            }

            else -> current
        }
}
