package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toTippingEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent

class DatecsReaderV3 : DatecsReader, MultiTransportReader {
    private val logger: Log

    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) : AssertionError("Command $response is not expected in state $current")

    /**
     * Only WaitingForGratuity and ShowingTippingAmountError react to tipping messages. A non-zero
     * status is ignored in every state.
     */
    private fun onTippingInProgress(current: ReaderState, response: CroneCommand): ReaderState = if (current is State.WaitingForGratuity) {
        if (response.status == 0x00) {
            val tippingEvent = response.toTippingEvent()
            logger.d("tippingEvent: $tippingEvent")
            when (tippingEvent) {
                is TippingEvent.AmountError -> {
                    current.run { State.TippingAmountErrorReceived(info, stats, configuration, transaction, requestType, maxPercentage, allowCents, command, tippingEvent.error, tippingEvent.style) }
                }

                is TippingEvent.PayWithError -> current.run { State.TippingAmountErrorReceived(info, stats, configuration, transaction, requestType, maxPercentage, allowCents, command, tippingEvent.error, tippingEvent.style) }
                else -> current.run { State.WaitingForGratuity(info, stats, configuration, transaction, requestType, maxPercentage, allowCents, command, tippingEvent) }
            }
        } else {
            current
        }
    } else if (current is State.ShowingTippingAmountError) {
        if (response.status == 0x00) {
            when (val event = response.toTippingEvent()) {
                is TippingEvent.AmountError -> if (event.error != current.error.v3ErrorType) current.run { State.TippingAmountErrorReceived(info, stats, configuration, transaction, requestType, maxPercentage, allowCents, command, event.error, event.style) } else current

                is TippingEvent.PayWithError -> current

                else -> current.run { State.WaitingForGratuity(info, stats, configuration, transaction, requestType, maxPercentage, allowCents, command, event) }
            }
        } else {
            current
        }
    } else {
        current
    }

    private fun onTransactionCanceled(current: ReaderState, command: CroneCommand): ReaderState = when {
        // When the app cancels PIN entry and the reader answers, the state returns to PIN entry
        // with the same digits and descriptors.
        current is State.PinEntranceCanceledByApp -> current.run { State.PinEntrance(info, stats, configuration, transaction, digits, descriptors, context) }
        current is State.OnlinePinEntranceCanceledByApp -> current.run { State.OnlinePinEntrance(info, stats, configuration, transaction, digits, transactionConfig) }
        current is State.TransactionCanceledByReader -> current
        // This branch must stay above the plain TransactionCanceling branch. A cancel answered
        // with status 0x1E becomes a decline, and any other status becomes a cancel.
        current is State.TransactionCanceling && command.status == 0x1E -> current.run { State.TransactionDeclined(info, stats, configuration, transaction, transactionConfig, reason, showFailureMessage) }
        current is State.TransactionCanceling -> current.run { State.TransactionCanceled(info, stats, configuration, transaction, reason, showFailureMessage, transactionConfig) }

        else -> throw UnexpectedResponseForState(current, command)
    }

    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand): ReaderState = when {
        current is State.TransactionInitialized -> current.run {
            // Before the card is read there may be no method in the response, so Chip is the
            // fallback. The PIN and later branches pass no default.
            val paymentMethod = response.toPaymentMethod(default = PaymentMethod.Chip)
            val raw = listOf(response.rawData())
            State.TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, paymentMethod, raw, context)
        }

        current is State.TransactionMessageFromReader -> current.run {
            val paymentMethod = response.toPaymentMethod(default = PaymentMethod.Chip)
            val raw = listOf(response.rawData())
            State.TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, paymentMethod, raw, context)
        }

        current is State.PinEntrance -> current.run {
            val paymentMethod = response.toPaymentMethod()
            val raw = listOf(response.rawData())
            State.TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, paymentMethod, raw, context)
        }

        current is State.PinEntranceCanceledByReader -> current.run {
            val paymentMethod = response.toPaymentMethod()
            val raw = listOf(response.rawData())
            State.TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, paymentMethod, raw, context)
        }

        current is State.PinEntranceCanceledByApp -> current.run {
            val paymentMethod = response.toPaymentMethod()
            val raw = listOf(response.rawData())
            State.TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, paymentMethod, raw, context)
        }

        current is State.Disconnecting -> current
        current is State.TransactionConfirmedByReader -> current.run {
            val paymentMethod = response.toPaymentMethod()
            val raw = listOf(response.rawData())
            State.TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, paymentMethod, raw, context)
        }

        // A completion during configuration or from an unknown state cannot belong to a
        // transaction, so the reader disconnects.
        current is State.ConfigurationStarting || current is State.Unknown -> State.Disconnecting
        current is State.TransactionInitializing -> current.run {
            val paymentMethod = response.toPaymentMethod()
            val raw = listOf(response.rawData())
            State.TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, paymentMethod, raw, context)
        }

        // Online PIN completion goes to validation with the raw response. The canceled-by-reader
        // variant marks the transaction canceled but still validates.
        current is State.OnlinePinEntrance -> current.run {
            val raw = listOf(response.rawData())
            State.TransactionValidating(info, stats, configuration, transaction, transactionConfig, raw, false)
        }

        current is State.OnlinePinEntranceCanceledByReader -> current.run {
            val raw = listOf(response.rawData())
            State.TransactionValidating(info, stats, configuration, transaction.markCanceled(), transactionConfig, raw, false)
        }

        current is State.TransactionAuthBatchDone -> current.run {
            val raw = listOf(response.rawData())
            State.TransactionValidating(info, stats, configuration, transaction, transactionConfig, raw, false)
        }

        // Stays in canceling but records this completion response, so the later cancel result can
        // be paired with it.
        current is State.TransactionCanceling -> State.TransactionCanceling(current.info, current.stats, current.configuration, current.transaction, current.reason, current.showFailureMessage, response, current.transactionConfig)

        // A completion that arrives after the cancel has finished is reported as a decline.
        current is State.TransactionCanceled -> current.run { State.TransactionDeclined(info, stats, configuration, transaction, transactionConfig, reason, showFailureMessage) }
        // Once validation or approval is under way, a late completion changes nothing.
        current is State.TransactionValidating ||
            current is State.TransactionValidated ||
            current is State.TransactionAuthFastContactlessRequestSent ||
            current is State.TransactionAuthFastContactlessApproved ||
            current is State.TransactionApproved ||
            current is State.DisplayApprovedMessage ||
            current is State.SignatureCollecting ||
            current is State.SignatureCollected -> current

        // Held fast-contactless and offline results are released only when the reader signals
        // completion.
        current is State.TransactionAuthFastContactlessApproveOnHold -> current.run { State.TransactionAuthFastContactlessApproved(info, stats, configuration, transaction, transactionConfig, approvedPayload, isDetachedFromReader) }
        current is State.TransactionAuthFastContactlessDeclinedOnHold -> current.run { State.TransactionAuthFastContactlessDeclined(info, stats, configuration, transaction, transactionConfig, declinedPayload, isDetachedFromReader) }
        current is State.TransactionAuthOfflineAuthFinished -> current.run { State.TransactionOfflineTxCompleted(info, stats, configuration, transaction, transactionConfig, onlineAuthEvent) }

        // A successful completion is not expected while authorisation is still required and
        // throws. A non-zero status cancels the transaction and keeps the response.
        current is State.TransactionAuthRequired -> if (response.status == 0x00) {
            throw UnexpectedResponseForState(current, response)
        } else {
            current.run { State.TransactionAuthCanceled(info, stats, configuration, transaction.markCanceled(), transactionConfig, response) }
        }

        current is State.AttachedToTransport -> current

        else -> throw UnexpectedResponseForState(current, response)
    }

    private fun onTryOtherCard(current: ReaderState, command: CroneCommand): ReaderState = when {
        // The reader's hint is acted on only with status 0x00 and before any reader message is
        // shown; otherwise it is dropped.
        command.status == 0x00 && current is State.TransactionInitialized -> current.run {
            val message = TransactionPaymentMessagesManager.MessageType.UseAnotherCard
            State.TransactionMessageFromReader(info, stats, configuration, transaction, message, descriptors, context)
        }

        else -> current
    }

    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand): ReaderState = when {
        command.status == 0x00 && current is State.TransactionInitialized -> current.run {
            val message = TransactionPaymentMessagesManager.MessageType.InsertCard
            State.TransactionMessageFromReader(info, stats, configuration, transaction, message, descriptors, context)
        }

        command.status == 0x00 && current is State.TransactionMessageFromReader -> current.run {
            val message = TransactionPaymentMessagesManager.MessageType.InsertCard
            State.TransactionMessageFromReader(info, stats, configuration, transaction, message, descriptors, context)
        }

        // A request to switch interface after offline authorisation means the offline transaction
        // failed to complete.
        command.status == 0x00 && current is State.TransactionAuthOfflineAuthFinished -> current.run {
            State.TransactionAuthOfflineTxCompleteFailed(info, stats, configuration, transaction, transactionConfig, onlineAuthEvent)
        }

        else -> current
    }

    /**
     * A response is applied only when a command is outstanding and its sequence matches; a stale
     * or unsolicited response leaves the state unchanged.
     */
    private fun onUpdateBatchResponse(current: State.UpdateBatching, command: CroneCommand?, response: CroneCommand): ReaderState {
        return if (command != null && command.sequence == response.sequence) {
            // Only an InProgress update status can take a batch response; any other status throws,
            // because there would be no result list to append to.
            when (val status = current.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.InProgress -> {
                    // Each matched response's raw data is appended, so results grow by one entry
                    // per acknowledged batch command.
                    val results = status.results + response.rawData()
                    val newStatus = DatecsSoftwareUpdater.Status.InProgress(results, status.commands, status.context)
                    val newStats = current.stats.copy(updateStatus = newStatus)
                    // With a pending transaction, the update pauses to set brightness to 100 and
                    // then starts that transaction. Without one, the next batch step runs.
                    if (current.transaction != null) {
                        createSwitchingBrightnessOrNext(100, nextState = State.TransactionStarted(current.info, newStats, current.configuration, current.transaction))
                    } else {
                        State.UpdateBatch(current.info, newStats, current.configuration)
                    }
                }

                else -> throw AssertionError("Not expected update status [$status] for current state [$current]")
            }
        } else {
            current
        }
    }
}
