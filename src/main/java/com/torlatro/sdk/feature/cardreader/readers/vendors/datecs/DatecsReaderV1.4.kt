package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState.FastContactlessCommandFailed
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ApprovedMessageShown
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.OnlinePinEntrance
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthBatchDone
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthBatchStandby
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthCanceled
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessApproveOnHold
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessApproved
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessDeclined
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessRequestSent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthRequired
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.GetCardStatus
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.InitTransactionFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.RequestAuth
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.RequestValidation
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.ShowRemoveCardMessage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerBatchDone
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerFastContactLessRequest
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerFastContactlessAbort
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerFastContactlessApproveOnHold
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerFastContactlessDeclinedOnHold
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerFastContactlessFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerFastContactlessRestart
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerFcCompletedDetachedFromReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.TransactionAuthorizerRunCommand

internal class DatecsReaderV1(
) : DatecsReader {

    private fun reduce(
        current: ReaderState,
        auth: RequestAuth,
    ): ReaderState = when (current) {
        is State.TransactionConfirmedByReader -> when (
            current.transaction.id == auth.id
        ) {
            true -> State.TransactionAuthRequired(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                auth.config,
                auth.response
            )
            else -> throwIfConnected(current, auth)
        }
        else -> throwIfConnected(current, auth)
    }

    private fun reduce(
        current: ReaderState,
        validation: RequestValidation,
    ): ReaderState = when (current) {
        is State.TransactionCanceledByReader -> when (
            current.transaction.id == validation.id
        ) {
            true ->
                State.TransactionValidating(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    validation.config,
                    validation.response,
                    false
                )
            false -> throwIfConnected(current, validation)
        }
        else -> throwIfConnected(current, validation)
    }

    private fun reduce(
        current: ReaderState,
        failed: InitTransactionFailed,
    ): ReaderState = when (current) {
        is State.HasDescriptors -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            failed.reason
        )
        is State.TransactionInitializationFailed -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            failed.reason
        )
        else -> throwIfConnected(current, failed)
    }

    private fun reduce(
        current: ReaderState,
        batch: TransactionAuthorizerBatch,
    ): ReaderState {
        var mutableState: ReaderState = current

        mutableState = when (current) {
            is TransactionAuthCanceled -> when (current.transaction.id == batch.id) {
                true ->
                    State.TransactionValidating(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        batch.transactionConfig,
                        listOf(current.event.rawData()),
                        false
                    )
                else -> mutableState
            }
            else -> mutableState
        }

        mutableState = when (current) {
            is TransactionAuthRequired -> when (current.transaction.id == batch.id) {
                true -> State.TransactionAuthBatch(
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
                else -> mutableState
            }
            else -> mutableState
        }

        mutableState = when (current) {
            is TransactionAuthFastContactlessRequestSent -> when (
                current.transaction.id == batch.id
            ) {
                true -> State.TransactionAuthBatch(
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
                else -> mutableState
            }
            else -> mutableState
        }

        return mutableState
    }

    private fun reduce(
        current: ReaderState,
        command: TransactionAuthorizerRunCommand,
    ): ReaderState = when (current) {
        is TransactionAuthBatch -> State.TransactionAuthBatchWaiting(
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
        is TransactionAuthBatchStandby -> State.TransactionAuthBatchWaiting(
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

    private fun reduce(
        current: ReaderState,
        failed: TransactionAuthorizerFailed,
    ): ReaderState {
        var mutableState: ReaderState = current

        mutableState = when (current) {
            is TransactionAuthorizerState -> when (current.transaction.id == failed.id) {
                true -> when (current) {
                    is TransactionAuthFastContactlessRequestSent -> {
                        when {
                            current.isDetachedFromReader -> {
                                State.TransactionFailedDetachedFromReader(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    failed.reason
                                )
                            }
                            current.isTxStopped -> {
                                State.TransactionDeclined(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    failed.reason
                                )
                            }
                            failed.sendAbort -> {
                                State.TransactionCanceling(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    failed.reason,
                                    false,
                                    null,
                                    current.transactionConfig,
                                )
                            }
                            else -> {
                                State.TransactionCanceling(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    failed.reason,
                                    true,
                                    null,
                                    null
                                )
                            }
                        }
                    }
                    is TransactionAuthFastContactlessApproveOnHold ->
                        when {
                            current.isDetachedFromReader -> {
                                State.TransactionFailedDetachedFromReader(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    failed.reason
                                )
                            }
                            else -> {
                                State.TransactionDeclined(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    failed.reason
                                )
                            }
                        }
                    is TransactionAuthFastContactlessApproved ->
                        when {
                            current.isDetachedFromReader -> {
                                State.TransactionFailedDetachedFromReader(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    failed.reason
                                )
                            }
                            else -> {
                                State.TransactionDeclined(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    failed.reason
                                )
                            }
                        }
                    is TransactionAuthRequired -> {
                        when {
                            current.isTxStopped -> {
                                State.TransactionDeclined(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    current.transactionConfig,
                                    failed.reason
                                )
                            }
                            else -> {
                                State.TransactionCanceling(
                                    current.info,
                                    current.stats,
                                    current.configuration,
                                    current.transaction,
                                    failed.reason,
                                    true,
                                    null
                                )
                            }
                        }
                    }
                    is TransactionAuthCanceled -> {
                        State.TransactionDeclined(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            failed.reason
                        )
                    }
                    else -> {
                        State.TransactionCanceling(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            failed.reason,
                            true,
                            null
                        )
                    }
                }
                else -> mutableState
            }
            else -> mutableState
        }
        return mutableState
    }

    private fun reduce(
        current: ReaderState,
        failed: TransactionAuthorizerFastContactlessFailed,
    ): ReaderState {
        var mutableState: ReaderState = current
        mutableState = when (current) {
            is TransactionAuthorizerState -> when (current.transaction.id == failed.id) {
                true -> {
                    when (current) {
                        is TransactionAuthFastContactlessDeclined -> {
                            when {
                                current.isDetachedFromReader -> {
                                    State.TransactionFailedDetachedFromReader(
                                        current.info,
                                        current.stats,
                                        current.configuration,
                                        current.transaction,
                                        current.transactionConfig,
                                        failed.reason
                                    )
                                }
                                else -> {
                                    State.TransactionDeclined(
                                        current.info,
                                        current.stats,
                                        current.configuration,
                                        current.transaction,
                                        current.transactionConfig,
                                        failed.reason
                                    )
                                }
                            }
                        }
                        is TransactionAuthFastContactlessApproveOnHold ->
                            when {
                                current.isDetachedFromReader -> {
                                    State.TransactionFailedDetachedFromReader(
                                        current.info,
                                        current.stats,
                                        current.configuration,
                                        current.transaction,
                                        current.transactionConfig,
                                        failed.reason
                                    )
                                }
                                else -> {
                                    State.TransactionDeclined(
                                        current.info,
                                        current.stats,
                                        current.configuration,
                                        current.transaction,
                                        current.transactionConfig,
                                        failed.reason
                                    )
                                }
                            }
                        is TransactionAuthFastContactlessApproved ->
                            when {
                                current.isDetachedFromReader -> {
                                    State.TransactionFailedDetachedFromReader(
                                        current.info,
                                        current.stats,
                                        current.configuration,
                                        current.transaction,
                                        current.transactionConfig,
                                        failed.reason
                                    )
                                }
                                else -> {
                                    State.TransactionDeclined(
                                        current.info,
                                        current.stats,
                                        current.configuration,
                                        current.transaction,
                                        current.transactionConfig,
                                        failed.reason
                                    )
                                }
                            }
                        else -> {
                            State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                failed.reason
                            )
                        }
                    }
                }
                else -> mutableState
            }
            else -> mutableState
        }

        return mutableState
    }

    private fun reduce(
        current: ReaderState,
        done: TransactionAuthorizerBatchDone,
    ): ReaderState = when (current) {
        is TransactionAuthBatch -> State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig
        )
        is TransactionAuthBatchStandby -> State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig
        )
        is OnlinePinEntrance,
        is TransactionAuthBatchDone -> {
            current
        }
        else -> throwIfConnected(current, done)
    }

    private fun reduce(
        current: ReaderState,
        request: TransactionAuthorizerFastContactLessRequest,
    ): ReaderState {
        var mutableState = current
        mutableState = when (current) {
            is TransactionAuthRequired -> when (current.transaction.id == request.id) {
                true -> {
                    State.TransactionAuthFastContactlessRequestSent(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        isTxStopped = current.isTxStopped
                    )
                }
                else -> mutableState
            }
            else -> mutableState
        }

        return mutableState
    }

    private fun reduce(
        current: ReaderState,
        abort: TransactionAuthorizerFastContactlessAbort,
    ): ReaderState {
        var mutableState = current
        mutableState = when (current) {
            is FastContactlessCommandFailed -> when (current.transaction.id == abort.id) {
                true -> {
                    State.TransactionFailedDetachedFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        abort.failureReason
                    )
                }
                else -> mutableState
            }
            else -> mutableState
        }

        return mutableState
    }

    private fun reduce(
        current: ReaderState,
        reader: TransactionAuthorizerFcCompletedDetachedFromReader,
    ): ReaderState {
        var mutableState: ReaderState = current
        mutableState = when (current) {
            is FastContactlessDisplayApprovedMessageFailed -> when (current.transaction.id == reader.id) {
                true -> {
                    State.TransactionCompletedDetachedFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        reader.approvedPayload
                    )
                }
                else -> mutableState
            }
            else -> mutableState
        }

        return mutableState
    }

    private fun reduce(
        current: ReaderState,
        hold: TransactionAuthorizerFastContactlessApproveOnHold,
    ): ReaderState = when (current) {
        is TransactionAuthBatch -> {
            State.TransactionAuthFastContactlessApproveOnHold(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                hold.approvedPayload,
                false
            )
        }
        is TransactionAuthBatchStandby -> {
            State.TransactionAuthFastContactlessApproveOnHold(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                hold.approvedPayload,
                false
            )
        }
        is OnlinePinEntrance,
        is TransactionAuthFastContactlessApproveOnHold -> {
            current
        }
        else -> {
            throwIfConnected(current, hold)
        }
    }

    private fun reduce(
        current: ReaderState,
        hold: TransactionAuthorizerFastContactlessDeclinedOnHold,
    ): ReaderState = when (current) {
        is TransactionAuthBatch -> {
            State.TransactionAuthFastContactlessDeclinedOnHold(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                hold.declinedPayload,
                false
            )
        }
        is TransactionAuthBatchStandby -> {
            State.TransactionAuthFastContactlessDeclinedOnHold(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                hold.declinedPayload,
                false
            )
        }
        is OnlinePinEntrance,
        is TransactionAuthFastContactlessDeclinedOnHold -> {
            current
        }
        else -> {
            throwIfConnected(current, hold)
        }
    }

    private fun reduce(
        current: ReaderState,
        restart: TransactionAuthorizerFastContactlessRestart,
    ): ReaderState {
        var mutableState: ReaderState = current
        mutableState = when (current) {
            is TransactionAuthFastContactlessDeclined -> when (
                current.transaction.id == restart.transaction.id
            ) {
                true -> {
                    when (current.isDetachedFromReader) {
                        true -> {
                            State.TransactionFailedDetachedFromReader(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                restart.failureReason
                            )
                        }
                        else -> {
                            State.HasFinalAmount(
                                current.info,
                                current.stats,
                                current.configuration,
                                restart.transaction
                            )
                        }
                    }
                }
                else -> {
                    mutableState
                }
            }
            else -> mutableState
        }

        return mutableState
    }

    private fun reduce(
        current: ReaderState,
        status: GetCardStatus,
    ): ReaderState = when (current) {
        is ApprovedMessageShown -> when (current.transaction.id == status.transactionId) {
            true -> {
                State.WaitingCardStatus(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
            }
            else -> {
                current
            }
        }
        else -> current
    }

    private fun reduce(
        current: ReaderState,
        message: ShowRemoveCardMessage,
    ): ReaderState {
        var mutableState: ReaderState = current
        mutableState = when (current) {
            is RemoveCardState.CardStatus -> when (
                current.transaction.id == message.command.transactionId
            ) {
                true -> {
                    State.ShowingRemoveCardMessage(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload,
                        message.command
                    )
                }
                else -> {
                    current
                }
            }
            else -> {
                current
            }
        }

        return mutableState
    }
}
