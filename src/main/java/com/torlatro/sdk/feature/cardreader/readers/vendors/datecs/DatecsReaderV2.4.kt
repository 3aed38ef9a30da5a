package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand

/**
 * Reducers that reject an action do it in one of two ways. Some hand the state to
 * throwIfConnected, and others return the current state unchanged. Keep each reducer's choice when
 * adding states, because callers see different outcomes for the two.
 */
class DatecsReaderV2 : DatecsReader,
    MultiTransportReader {

    /**
     * Only the InitTransaction reducer reads this counter, and only from HasDescriptors. Each such
     * call takes one number, even if the returned state is later discarded.
     */
    private val sequence = SequenceNumberImpl()

    // Reducers: each one maps the current reader state and an incoming action to the next state.
    private fun reduce(current: ReaderState, installment: Action.WaitForInstallment) = when (current) {
        is DatecsReader.State.HasGratuityValue -> if (current.transaction.id == installment.id) {
            // The trailing positional argument is passed as null. The other fields come from the
            // current state, and options and message come from the action.
            with(current) {
                DatecsReader.State.ShowingWaitingForInstallmentMessage(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    options = installment.options,
                    message = installment.message,
                    null
                )
            }
        } else {
            // A mismatched transaction id is treated the same as a wrong state.
            throwIfConnected(current, installment)
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * The installment option is taken only while waiting for installments for the same transaction
     * id.
     */
    private fun reduce(current: ReaderState, installment: Action.SelectInstallment) = when (current) {
        is DatecsReader.State.WaitingForInstallment -> if (current.transaction.id == installment.id) {
            DatecsReader.State.InstallmentSelected(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                option = installment.option
            )
        } else {
            throwIfConnected(current, installment)
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * The final amount replaces the stored transaction with the action's transaction, matched by
     * id. Coming from InstallmentSelected, the chosen option is not kept in HasFinalAmount.
     */
    private fun reduce(current: ReaderState, amount: Action.SetFinalAmount) = when (current) {
        is DatecsReader.State.HasGratuityValue -> if (current.transaction.id == amount.transaction.id) {
            DatecsReader.State.HasFinalAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = amount.transaction
            )
        } else {
            throwIfConnected(current, amount)
        }
        is DatecsReader.State.InstallmentSelected -> if (current.transaction.id == amount.transaction.id) {
            DatecsReader.State.HasFinalAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = amount.transaction
            )
        } else {
            throwIfConnected(current, amount)
        }
        else -> throwIfConnected(current, amount)
    }


    private fun reduce(current: ReaderState, transaction: Action.InitTransaction) = when (current) {
        is DatecsReader.State.HasDescriptors -> DatecsReader.State.TransactionFetchingCardState(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            descriptors = current.descriptors,
            context = transaction.context,
            command = transaction.command.toCroneCommand(sequence.nextValue())
        )
        else -> throwIfConnected(current, transaction)
    }

    /**
     * Auth is requested only after the reader confirmed this same transaction id.
     */
    private fun reduce(current: ReaderState, auth: Action.RequestAuth) = when (current) {
        is DatecsReader.State.TransactionConfirmedByReader -> {
            if (current.transaction.id == auth.id) {
                DatecsReader.State.TransactionAuthRequired(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = auth.config,
                    approvedPayload = auth.response
                )
            } else {
                throwIfConnected(current, auth)
            }
        }
        else -> throwIfConnected(current, auth)
    }

    /**
     * Validation starts only from a reader-canceled transaction with a matching id, and always
     * with isTxStopped false.
     */
    private fun reduce(current: ReaderState, validation: Action.RequestValidation) = when (current) {
        is DatecsReader.State.TransactionCanceledByReader -> {
            if (current.transaction.id == validation.id) {
                DatecsReader.State.TransactionValidating(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = validation.config,
                    approvedPayload = validation.response,
                    isTxStopped = false
                )
            } else {
                throwIfConnected(current, validation)
            }
        }
        else -> throwIfConnected(current, validation)
    }

    /**
     * WakeUp outside Sleeping is a no-op rather than handed to throwIfConnected, so duplicate
     * wake-ups are absorbed. cnValue is carried into WakingUp.
     */
    private fun reduce(current: ReaderState, up: Action.WakeUp) = when (current) {
        is DatecsReader.State.Sleeping -> DatecsReader.State.WakingUp(
            cnValue = current.cnValue
        )
        else -> current
    }

    /**
     * AwaitingAwake keeps only the chain data, and cnValue from WakingUp is not carried forward.
     */
    private fun reduce(current: ReaderState, chain: Action.SendWakeupChain) = when (current) {
        is DatecsReader.State.WakingUp -> DatecsReader.State.AwaitingAwake(
            data = chain.data
        )
        else -> throwIfConnected(current, chain)
    }

    /**
     * Both source states decline with transactionConfig null, and no transaction id is compared.
     */
    private fun reduce(current: ReaderState, failed: Action.InitTransactionFailed) = when (current) {
        is DatecsReader.State.HasDescriptors -> DatecsReader.State.TransactionDeclined(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = null,
            reason = failed.reason
        )
        is DatecsReader.State.TransactionInitializationFailed -> DatecsReader.State.TransactionDeclined(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = null,
            reason = failed.reason
        )
        else -> throwIfConnected(current, failed)
    }

    /**
     * A batch for a different transaction id, or arriving in any other state, is ignored rather
     * than handed to throwIfConnected. A repeated or late batch therefore does not disturb the
     * current step.
     */
    private fun reduce(current: ReaderState, batch: Action.TransactionAuthorizerBatch) = when (current) {
        is DatecsReader.State.TransactionAuthCanceled -> if (current.transaction.id == batch.id) {
            DatecsReader.State.TransactionValidating(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = batch.transactionConfig,
                approvedPayload = listOf(current.event.rawData()),
                isTxStopped = false
            )
        } else current
        is DatecsReader.State.TransactionAuthRequired -> if (current.transaction.id == batch.id) {
            // A new batch starts with empty events and results, and takes its commands and
            // payloads from the action.
            DatecsReader.State.TransactionAuthBatch(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = batch.transactionConfig,
                commands = batch.commands,
                events = emptyList(),
                results = emptyList(),
                approvedPayload = batch.approvedPayload,
                declinedPayload = batch.declinedPayload
            )
        } else current
        is DatecsReader.State.TransactionAuthFastContactlessRequestSent -> if (current.transaction.id == batch.id) {
            DatecsReader.State.TransactionAuthBatch(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = batch.transactionConfig,
                commands = batch.commands,
                events = emptyList(),
                results = emptyList(),
                approvedPayload = batch.approvedPayload,
                declinedPayload = batch.declinedPayload
            )
        } else current
        else -> current
    }

    /**
     * No transaction id check here. The command is stored beside the unchanged commands, results
     * and events, so a Batch and a Standby state wait the same way.
     */
    private fun reduce(current: ReaderState, command: Action.TransactionAuthorizerRunCommand) = when (current) {
        is DatecsReader.State.TransactionAuthBatch -> DatecsReader.State.TransactionAuthBatchWaiting(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results,
            events = current.events,
            command = command.command,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload
        )
        is DatecsReader.State.TransactionAuthBatchStandby -> DatecsReader.State.TransactionAuthBatchWaiting(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results,
            events = current.events,
            command = command.command,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload
        )
        else -> throwIfConnected(current, command)
    }

    /**
     * A failure for another transaction id, or while not in a TransactionAuthorizerState, leaves
     * the state unchanged. The branches are ordered: a detached reader wins over isTxStopped, and
     * isTxStopped wins over sendAbort.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFailed) = when (current) {
        is TransactionAuthorizerState -> if (current.transaction.id == failed.id) {
            when (current) {
                is DatecsReader.State.TransactionAuthFastContactlessRequestSent -> {
                    when {
                        current.isDetachedFromReader -> {
                            DatecsReader.State.TransactionFailedDetachedFromReader(
                                info = current.info,
                                stats = current.stats,
                                configuration = current.configuration,
                                transaction = current.transaction,
                                transactionConfig = current.transactionConfig,
                                reason = failed.reason
                            )
                        }
                        current.isTxStopped -> {
                            DatecsReader.State.TransactionDeclined(
                                info = current.info,
                                stats = current.stats,
                                configuration = current.configuration,
                                transaction = current.transaction,
                                transactionConfig = current.transactionConfig,
                                reason = failed.reason
                            )
                        }
                        // With sendAbort, the canceling state keeps transactionConfig and sets
                        // isTxStopped to false. Without it, isTxStopped is true and
                        // transactionConfig is dropped to null.
                        failed.sendAbort -> {
                            DatecsReader.State.TransactionCanceling(
                                info = current.info,
                                stats = current.stats,
                                configuration = current.configuration,
                                transaction = current.transaction,
                                reason = failed.reason,
                                isTxStopped = false,
                                approvedPayload = null,
                                transactionConfig = current.transactionConfig,
                            )
                        }
                        else -> {
                            DatecsReader.State.TransactionCanceling(
                                info = current.info,
                                stats = current.stats,
                                configuration = current.configuration,
                                transaction = current.transaction,
                                reason = failed.reason,
                                isTxStopped = true,
                                approvedPayload = null,
                                transactionConfig = null
                            )
                        }
                    }
                }
                is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> {
                    if (current.isDetachedFromReader) {
                        DatecsReader.State.TransactionFailedDetachedFromReader(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            transactionConfig = current.transactionConfig,
                            reason = failed.reason
                        )
                    } else {
                        DatecsReader.State.TransactionDeclined(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            transactionConfig = current.transactionConfig,
                            reason = failed.reason
                        )
                    }
                }
                is DatecsReader.State.TransactionAuthFastContactlessApproved -> if (current.isDetachedFromReader) {
                    DatecsReader.State.TransactionFailedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                } else {
                    DatecsReader.State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                }
                is DatecsReader.State.TransactionAuthRequired -> if (current.isTxStopped) {
                    DatecsReader.State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                } else DatecsReader.State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = failed.reason,
                    isTxStopped = true,
                    approvedPayload = null
                )
                is DatecsReader.State.TransactionAuthCanceled -> DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason
                )
                else -> DatecsReader.State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = failed.reason,
                    isTxStopped = true,
                    approvedPayload = null
                )
            }
        } else current
        else -> current
    }

    /**
     * Every matching authorizer state ends declined. The exception is the three fast contactless
     * states flagged isDetachedFromReader, which end as failed detached from the reader.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFastContactlessFailed) = when (current) {
        is TransactionAuthorizerState -> if (current.transaction.id == failed.id) {
            when (current) {
                is DatecsReader.State.TransactionAuthFastContactlessDeclined -> if (current.isDetachedFromReader) {
                    DatecsReader.State.TransactionFailedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                } else {
                    DatecsReader.State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                }
                is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> if (current.isDetachedFromReader) {
                    DatecsReader.State.TransactionFailedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                } else {
                    DatecsReader.State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                }
                is DatecsReader.State.TransactionAuthFastContactlessApproved -> if (current.isDetachedFromReader) {
                    DatecsReader.State.TransactionFailedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                } else {
                    DatecsReader.State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason
                    )
                }
                else -> DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason
                )
            }
        } else current
        else -> current
    }

    /**
     * OnlinePinEntrance and an already finished batch stay as they are, so a repeated done action
     * is harmless. TransactionAuthBatchWaiting is not listed and goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, done: Action.TransactionAuthorizerBatchDone) = when (current) {
        is DatecsReader.State.TransactionAuthBatch -> DatecsReader.State.TransactionAuthBatchDone(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig
        )
        is DatecsReader.State.TransactionAuthBatchStandby -> DatecsReader.State.TransactionAuthBatchDone(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig
        )
        is DatecsReader.State.OnlinePinEntrance -> current
        is DatecsReader.State.TransactionAuthBatchDone -> current
        else -> throwIfConnected(current, done)
    }

    /**
     * A fast contactless request is taken only from TransactionAuthRequired with a matching id,
     * and it keeps that state's isTxStopped. Anything else is ignored.
     */
    private fun reduce(current: ReaderState, request: Action.TransactionAuthorizerFastContactLessRequest) = when (current) {
        is DatecsReader.State.TransactionAuthRequired -> if (current.transaction.id == request.id) {
            DatecsReader.State.TransactionAuthFastContactlessRequestSent(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                isTxStopped = current.isTxStopped
            )
        } else current
        else -> current
    }

    /**
     * Only a FastContactlessCommandFailed state with a matching id moves on. The reason comes from
     * the action's failureReason.
     */
    private fun reduce(current: ReaderState, abort: Action.TransactionAuthorizerFastContactlessAbort) = when (current) {
        is TransactionAuthorizerState.FastContactlessCommandFailed -> if (current.transaction.id == abort.id) {
            DatecsReader.State.TransactionFailedDetachedFromReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                reason = abort.failureReason
            )
        } else current
        else -> current
    }

    /**
     * The approved payload comes from the action, not from the state being left.
     */
    private fun reduce(current: ReaderState, reader: Action.TransactionAuthorizerFcCompletedDetachedFromReader) = when (current) {
        is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed -> if (current.transaction.id == reader.id) {
            DatecsReader.State.TransactionCompletedDetachedFromReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                approvedPayload = reader.approvedPayload
            )
        } else current
        else -> current
    }

    /**
     * The on-hold state always starts with isDetachedFromReader false. A repeat while already on
     * hold, or during OnlinePinEntrance, keeps the current state.
     */
    private fun reduce(current: ReaderState, hold: Action.TransactionAuthorizerFastContactlessApproveOnHold) = when (current) {
        is DatecsReader.State.TransactionAuthBatch -> DatecsReader.State.TransactionAuthFastContactlessApproveOnHold(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            approvedPayload = hold.approvedPayload,
            isDetachedFromReader = false
        )
        is DatecsReader.State.TransactionAuthBatchStandby -> DatecsReader.State.TransactionAuthFastContactlessApproveOnHold(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            approvedPayload = hold.approvedPayload,
            isDetachedFromReader = false
        )
        is DatecsReader.State.OnlinePinEntrance -> current
        is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> current
        else -> throwIfConnected(current, hold)
    }

    /**
     * This mirrors the approve-on-hold reducer, but it carries the declined payload instead of the
     * approved one.
     */
    private fun reduce(current: ReaderState, hold: Action.TransactionAuthorizerFastContactlessDeclinedOnHold) = when (current) {
        is DatecsReader.State.TransactionAuthBatch -> DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            declinedPayload = hold.declinedPayload,
            isDetachedFromReader = false
        )
        is DatecsReader.State.TransactionAuthBatchStandby -> DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            declinedPayload = hold.declinedPayload,
            isDetachedFromReader = false
        )
        is DatecsReader.State.OnlinePinEntrance -> current
        is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> current
        else -> throwIfConnected(current, hold)
    }
}
