package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*

class DatecsReaderV1(
    private val state: com.torlatro.sdk.commons.state.State<ReaderState>,
) : DatecsReader {

    // Every reducer returns a new state for the current one and the action, and never mutates the
    // current state. An action whose transaction id does not match the current transaction returns
    // current unchanged, so late or stale actions are ignored.
    private fun reduce(
        current: ReaderState,
        signatureCollected: Action.TransactionSignatureCollected,
    ): ReaderState = when (current) {
        is SignatureCollecting -> {
            // A collected signature always resets isDetachedFromReader to false. The approval from
            // SignatureCollected then copies that false value.
            if (current.transaction.id == signatureCollected.id) SignatureCollected(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                merchantInfo = current.merchantInfo,
                payload = current.payload,
                signature = signatureCollected.signature,
                isDetachedFromReader = false,
            )
            else current
        }

        else -> current
    }

    private fun reduce(
        current: ReaderState,
        signatureCollectFailed: Action.TransactionSignatureFailed,
    ): ReaderState = when (current) {
        is TransactionSignatureCollectorState -> {
            // This matches any TransactionSignatureCollectorState, not only SignatureCollecting. A
            // failed signature declines the transaction and leaves showFailureMessage at its
            // default.
            if (current.transaction.id == signatureCollectFailed.id) TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                reason = signatureCollectFailed.reason
            )
            else current
        }

        else -> current
    }

    private fun reduce(
        current: ReaderState,
        failed: Action.SetValidationFailed,
    ): ReaderState = when (current) {
        is TransactionValidating -> {
            if (current.transaction.id == failed.id) {
                // The detached flag decides the outcome. A detached validation fails with
                // failureReason, and an attached one is declined with the same reason.
                if (current.isDetachedFromReader) TransactionFailedDetachedFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    failureReason = failed.reason
                )
                else TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason
                )
            }
            else current
        }

        else -> current
    }

    private fun reduce(
        current: ReaderState,
        validated: Action.SetTransactionValidated,
    ): ReaderState = when (current) {
        is TransactionValidating -> {
            if (current.transaction.id == validated.id) TransactionValidated(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = validated.payload,
                isDetachedFromReader = current.isDetachedFromReader
            )
            else current
        }

        else -> current
    }

    private fun reduce(
        current: ReaderState,
        restart: Action.TransactionValidationRestart,
    ): ReaderState = when (current) {
        is TransactionValidating -> {
            // The match uses the id of the transaction carried by the restart. When still
            // attached, the flow drops back to HasFinalAmount with restart.transaction rather than
            // the current one. transactionConfig is discarded, so validation starts again from the
            // final amount.
            if (current.transaction.id == restart.transaction.id) {
                // A detached validation cannot be restarted on the reader, so it ends as
                // TransactionFailedDetachedFromReader with the restart's failure reason.
                if (current.isDetachedFromReader) TransactionFailedDetachedFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    failureReason = restart.failureReason
                )
                else HasFinalAmount(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = restart.transaction
                )
            }
            else current
        }

        else -> current
    }

    private fun reduce(
        current: ReaderState,
        message: Action.ShowPaymentCanceledMessage,
    ): ReaderState = when (current) {
        is TransactionDeclined -> {
            // showFailureMessage picks the path. When true, the canceled message is shown first.
            // When false, the flow goes straight to PaymentCanceledMessageShown.
            if (current.transaction.id == message.transactionId) if (current.showFailureMessage) {
                ShowingPaymentCanceledMessage(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.reason,
                    message = message.message
                )
            }
            else {
                // With showFailureMessage false, the declined transaction skips the canceled
                // message entirely.
                PaymentCanceledMessageShown(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.reason
                )
            }
            else current
        }

        else -> current
    }

    private fun reduce(
        current: ReaderState,
        message: Action.ShowThankYouMessage,
    ): ReaderState = when (current) {
        is CardIsRemoved -> {
            // The thank-you message is reachable only after the card is removed.
            if (current.transaction.id == message.transactionId) ShowingThankYouMessage(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload,
                message = message.message
            )
            else current
        }

        else -> current
    }

    // No transaction id is checked. Only TransactionCompleted moves on, and it drops the
    // transaction to fetch battery stats. Every other state is handed to throwIfConnected.
    private fun reduce(
        current: ReaderState,
        stopped: Action.StopTransaction,
    ): ReaderState = when (current) {
        is TransactionCompleted -> FetchingBatteryStats(
            info = current.info,
            configuration = current.configuration,
            stats = current.stats
        )

        else -> throwIfConnected(current, stopped)
    }

    private fun reduce(
        current: ReaderState,
        transactionApproved: Action.TransactionApproved,
    ): ReaderState = when (current) {
        is TransactionValidated -> {
            // The action's payload replaces the one held by the validated state.
            if (current.transaction.id == transactionApproved.id) TransactionApproved(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = transactionApproved.payload,
                isDetachedFromReader = current.isDetachedFromReader,
            )
            else current
        }

        is SignatureCollected -> {
            if (current.transaction.id == transactionApproved.id) {
                TransactionApproved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = transactionApproved.payload,
                    isDetachedFromReader = current.isDetachedFromReader,
                )
            }
            else {
                // A mismatched id leaves the collected signature in place.
                current
            }
        }
        is TransactionAuthFastContactlessApproved -> {
            // fast contactless approved
            if (current.transaction.id == transactionApproved.id) TransactionApproved(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = transactionApproved.payload,
                isDetachedFromReader = current.isDetachedFromReader,
                isFastContactlessTx = true,
            )
            else current
        }

        else -> throwIfConnected(current, transactionApproved)
    }

    private fun reduce(
        current: ReaderState,
        stateMessage: Action.ShowApprovedMessage,
    ): ReaderState = when (current) {
        is TransactionApproved -> {
            // isFastContactlessTx is copied so later steps can still tell a fast contactless
            // approval apart.
            if (current.transaction.id == stateMessage.transactionId) DisplayApprovedMessage(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload,
                message = stateMessage.message,
                isFastContactlessTx = current.isFastContactlessTx,
            )

            else current
        }

        else -> current
    }

    // Both ShowingApprovedMessage and a TransactionReaderStates.Approved state lead to
    // ApprovedMessageShown. An approval whose message was never displayed can therefore still be
    // marked as shown.
    private fun reduce(
        current: ReaderState,
        stateMessage: Action.SetApprovedMessageShown,
    ): ReaderState = when (current) {
        is ShowingApprovedMessage -> {
            if (current.transaction.id == stateMessage.transactionId) ApprovedMessageShown(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload,
            )
            else current
        }
        is TransactionReaderStates.Approved -> {
            if (current.transaction.id == stateMessage.transactionId) ApprovedMessageShown(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload,
            )
            else current
        }
        else -> current
    }

    // No transaction id is compared here. Whatever transaction is in TransactionValidated or
    // TransactionAuthFastContactlessApproved gets the action's merchantInfo, payload and message.
    private fun reduce(
        current: ReaderState,
        signatureInProgress: Action.TransactionRequireSignature,
    ): ReaderState = when (current) {
        is TransactionValidated -> {
            // Signature collection starts from a validated transaction.
            SignatureCollecting(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                merchantInfo = signatureInProgress.merchantInfo,
                payload = signatureInProgress.payload,
                message = signatureInProgress.message
            )
        }

        is TransactionAuthFastContactlessApproved -> {
            // A fast contactless approval can still require a signature before it becomes
            // TransactionApproved.
            SignatureCollecting(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                merchantInfo = signatureInProgress.merchantInfo,
                payload = signatureInProgress.payload,
                message = signatureInProgress.message
            )
        }

        else -> throwIfConnected(current, signatureInProgress)
    }

    // The card can be removed from any of three states with the same id. Each keeps the payload in
    // CardIsRemoved for the thank-you message.
    private fun reduce(current: ReaderState, cardRemove: Action.RemoveCard): ReaderState =
        when (current) {
            is CardPresentStatus -> {
                if (current.transaction.id == cardRemove.transactionId) CardIsRemoved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload
                )
                else current
            }

            is ApprovedMessageShown -> {
                if (current.transaction.id == cardRemove.transactionId) CardIsRemoved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload
                )
                else current
            }

            is RemoveCardMessageShown -> {
                if (current.transaction.id == cardRemove.transactionId) CardIsRemoved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload
                )
                else current
            }

            else -> current
        }

    private fun reduce(
        current: ReaderState,
        stateCancelTransaction: Action.CancelTransaction,
    ): ReaderState {
        return when (current) {
            // Only transaction states carry an id, so any other state ignores a cancel. A cancel
            // for a different transaction id also leaves the state unchanged.
            !is TransactionReaderStates -> current
            else -> when (current.transaction.id == stateCancelTransaction.transactionId) {
                // Branches are tried in order, so a state matching more than one type takes the
                // first branch. States left out fall through to the final else and ignore the
                // cancel.
                true -> when (current) {
                    is TransactionStarted -> TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = null,
                        reason = stateCancelTransaction.reason,
                        showFailureMessage = stateCancelTransaction.showFailureMessage
                    )

                    is ShowingWaitingForInstallmentMessage -> ShowingWaitingForInstallmentMessage(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        options = current.options,
                        message = current.message,
                        reason = stateCancelTransaction.reason
                    )

                    is WaitingForInstallment -> TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = null,
                        reason = stateCancelTransaction.reason
                    )

                    is WaitingForGratuity -> CancelGratuityRequested(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        requestType = current.requestType,
                        maxPercentage = current.maxPercentage,
                        allowCents = current.allowCents,
                        authResult = stateCancelTransaction.reason
                    )

                    is ShowingGratuityErrorMessage -> {
                        // The state is rebuilt unchanged except that the cancel reason is recorded
                        // as authResult. The gratuity error message stays on screen and is not
                        // replaced here.
                        ShowingGratuityErrorMessage(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            requestType = current.requestType,
                            maxPercentage = current.maxPercentage,
                            allowCents = current.allowCents,
                            error = current.error,
                            message = current.message,
                            authResult = stateCancelTransaction.reason
                        )
                    }

                    is GratuityErrorMessageShown -> TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = null,
                        reason = stateCancelTransaction.reason,
                        showFailureMessage = true
                    )

                    is FetchDescriptorsBatch -> FetchDescriptorsCanceled(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        reason = stateCancelTransaction.reason
                    )

                    is HasDescriptors -> {
                        // Once descriptors are loaded, a cancel declines directly with the failure
                        // message shown.
                        TransactionDeclined(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            transactionConfig = null,
                            reason = stateCancelTransaction.reason,
                            showFailureMessage = true
                        )
                    }

                    is TransactionFetchingCardState -> {
                        // The fetch in progress is not interrupted. The state is rebuilt with the
                        // cancel reason stored in authResult, so the cancel is held until that
                        // step moves on.
                        TransactionFetchingCardState(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            context = current.context,
                            descriptors = current.descriptors,
                            command = current.command,
                            authResult = stateCancelTransaction.reason
                        )
                    }

                    is TransactionInitializing -> {
                        // Like the card fetch case, initialization keeps going with the cancel
                        // reason stored in authResult instead of leaving the state.
                        TransactionInitializing(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            descriptors = current.descriptors,
                            context = current.context,
                            command = current.command,
                            authResult = stateCancelTransaction.reason
                        )
                    }

                    is TransactionInitialized -> {
                        // Once the reader has initialized, a cancel must go through
                        // TransactionCanceling. showFailureMessage is false here, unlike the
                        // declined paths below.
                        TransactionCanceling(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            reason = stateCancelTransaction.reason,
                            showFailureMessage = false
                        )
                    }

                    is TransactionMessageFromReader -> {
                        TransactionCanceling(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            reason = stateCancelTransaction.reason,
                            showFailureMessage = false
                        )
                    }

                    is PinEntrance -> PinEntranceCanceledByApp(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = current.digits,
                        descriptors = current.descriptors,
                        context = current.context,
                    )

                    is OnlinePinEntrance -> OnlinePinEntranceCanceledByApp(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = current.digits,
                        transactionConfig = current.transactionConfig,
                    )

                    is SignatureCollecting -> SignatureCanceled(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        merchantInfo = current.merchantInfo,
                        payload = current.payload
                    )

                    is GratuityTypeNotSupported -> {
                        // An unsupported gratuity type is declined with showFailureMessage true. A
                        // cancel from TransactionStarted takes showFailureMessage from the action,
                        // and one from WaitingForInstallment uses the default.
                        TransactionDeclined(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            transactionConfig = null,
                            reason = stateCancelTransaction.reason,
                            showFailureMessage = true
                        )
                    }

                    else -> current
                }

                else -> current
            }
        }
    }

    // A repeated SetReady while SwitchingToReady is absorbed. SetReady during
    // SwitchingToWaitingForAmount is dropped as well, so the switch already under way wins.
    private fun reduce(
        current: ReaderState,
        ready: Action.SetReady,
    ): ReaderState = when (current) {
        is Configured -> SwitchingToReady(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = ready.message
        )

        is WaitingForAmount -> SwitchingToReady(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = ready.message
        )

        is SwitchingToReady -> current
        is SwitchingToWaitingForAmount -> current
        else -> throwIfConnected(current, ready)
    }

    // This mirrors SetReady. Configured and Ready start the switch, and a request arriving while
    // either switch is running leaves the state unchanged.
    private fun reduce(
        current: ReaderState,
        waitingForAmount: Action.SetWaitingForAmount,
    ): ReaderState = when (current) {
        is Configured -> {
            // The action's message is the one shown during the switch.
            SwitchingToWaitingForAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                message = waitingForAmount.message
            )

        }

        is Ready -> {
            SwitchingToWaitingForAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                message = waitingForAmount.message
            )
        }

        is SwitchingToReady, is SwitchingToWaitingForAmount -> current
        else -> throwIfConnected(current, waitingForAmount)
    }
}
