package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod

/**
 * Maps each Crone response onto the next ReaderState. Every handler returns a new state, or the
 * same one when the response does not apply.
 */
class DatecsReaderV1(private val name: String) : DatecsReader {

    /**
     * Thrown when a response arrives in a state that cannot accept it. It is raised as an
     * AssertionError, so it signals a broken protocol sequence rather than a recoverable
     * condition.
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) :
        AssertionError("Command $response is not expected in state $current")

    private fun onConfigurationResponse(current: ConfigurationBatch, previous: CroneCommand?, response: CroneCommand): ReaderState =
        if (previous != null && previous.sequence == response.sequence)
            current.copy(results = current.results + response.rawData())
        else current

    private fun onFetchDescriptorsResponse(current: DatecsDescriptorsFetcherStates, previous: CroneCommand?, response: CroneCommand): ReaderState =
        if (previous != null && previous.sequence == response.sequence)
            /**
             * If the fetch was canceled while a command was in flight, its matching response ends
             * the transaction as declined with the stored cancel reason. The payload is discarded.
             */
            when (current) {
                is FetchDescriptorsBatch -> current.copy(results = current.results + response.rawData())
                is FetchDescriptorsCanceled -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, current.reason)
                else -> current
            }
        else current

    private fun onFetchUpdateDescriptorsResponse(current: FetchUpdateDescriptorsBatch, previous: CroneCommand?, response: CroneCommand): ReaderState =
        if (previous != null && previous.sequence == response.sequence)
            current.copy(results = current.results + response.rawData())
        else current

    private fun onInitTransaction(current: ReaderState, response: CroneCommand): ReaderState =
        when {
            // Only TransactionInitializing can receive this response; any other state is a
            // protocol error.
            current !is TransactionInitializing -> throw UnexpectedResponseForState(current, response)
            // A reader-side failure takes priority over a failure the app scheduled while waiting.
            response.status != 0 ->
                TransactionInitializationFailed(current.info, current.stats, current.configuration, current.transaction)
            // A failure scheduled during initialization is acted on now by canceling, instead of
            // moving the transaction forward.
            current.scheduledFailure != null -> TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.scheduledFailure,
                false
            )
            else -> TransactionInitialized(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.descriptors,
                current.context
            )
        }

    private fun onDeviceInfo(current: ReaderState, response: CroneCommand): ReaderState =
        if (response.status == 0) {
            val info = response.toDeviceInfo()
            // A reply missing the serial or the software field makes the reader Invalid, even when
            // the status is 0.
            if (info.serial != null && info.software != null)
                // Outside Unknown and FetchingBatteryStats a valid device-info reply changes
                // nothing. If the reader reports no capabilities, NotConfigured gets a fixed
                // default set.
                when (current) {
                    is Unknown -> NotConfigured(
                        CardReaderInfo(
                            ReaderModel.DatecsV1,
                            name,
                            ReaderColor.Unknown,
                            info.serial,
                            info.capabilities ?: ReaderCapabilities(true, true, true, false, false),
                            info.software,
                            info.dukptKsnSize
                        )
                    )

                    is FetchingBatteryStats -> FetchingCardPresenceStats(
                        current.info,
                        current.configuration,
                        current.stats.copy(batteryState = info.batteryState)
                    )

                    else -> current
                }
            else Invalid
        } else Invalid

    private fun onOnlineAuthRequired(current: ReaderState, response: CroneCommand): ReaderState =
        when {
            // An invalid response or a non-zero status disconnects from any state. In
            // TransactionCanceling the CVM is still applied to the transaction, but the canceling
            // state is kept.
            response.isValid() && response.status == 0 -> when (current) {
                is TransactionInitialized -> TransactionConfirmedByReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction.mutate(response.toCvm()),
                    current.descriptors,
                    response.toPaymentMethod(),
                    listOf(response.rawData()),
                    current.context
                )
                is TransactionMessageFromReader -> TransactionConfirmedByReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction.mutate(response.toCvm()),
                    current.descriptors,
                    response.toPaymentMethod(),
                    listOf(response.rawData()),
                    current.context
                )
                is PinEntrance -> TransactionConfirmedByReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction.mutate(response.toCvm()),
                    current.descriptors,
                    response.toPaymentMethod(),
                    listOf(response.rawData()),
                    current.context
                )
                is PinEntranceCanceledByReader -> TransactionConfirmedByReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction.mutate(response.toCvm()),
                    current.descriptors,
                    response.toPaymentMethod(),
                    listOf(response.rawData()),
                    current.context
                )
                is TransactionCanceling -> current.apply { transaction.mutate(response.toCvm()) }
                else -> throw UnexpectedResponseForState(current, response)
            }
            else -> Disconnecting
        }

    /**
     * A completion that arrives after validation has started is ignored. A reader-side cancel
     * still leads to auth, with the extra flag set to true.
     */
    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is OnlinePinEntrance -> TransactionAuthRequired(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, listOf(response.rawData()))
            is OnlinePinEntranceCanceledByReader -> TransactionAuthRequired(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                listOf(response.rawData()),
                true
            )
            is TransactionValidating, is TransactionValidated -> current
            else -> throw UnexpectedResponseForState(current, response)
        }

    private fun onPinDigitEntered(current: ReaderState, command: CroneCommand): ReaderState =
        if (command.status == 0 && command.size == 1) {
            // The one payload value replaces digits; it is not appended.
            val digit = command[0]
            when (current) {
                is PinEntrance -> current.copy(digits = digit)
                is OnlinePinEntrance -> current.copy(digits = digit)
                is PinEntranceCanceledByApp -> current.copy(digits = digit)
                is OnlinePinEntranceCanceledByApp -> current.copy(digits = digit)
                else -> throw UnexpectedResponseForState(current, command)
            }
        } else Disconnecting

    /**
     * A cancel that the app already started is left as it is. Only a reader-initiated cancel
     * changes the state.
     */
    private fun onPinEntranceCanceled(current: ReaderState, response: CroneCommand): ReaderState =
        if (response.status == 0)
            when (current) {
                is PinEntrance -> PinEntranceCanceledByReader(current.info, current.stats, current.configuration, current.transaction, current.digits, current.descriptors, current.context)
                is OnlinePinEntrance -> OnlinePinEntranceCanceledByReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.digits,
                    current.transactionConfig
                )
                is PinEntranceCanceledByApp -> current
                else -> current
            }
        else Disconnecting

    private fun onDeviceCvmRequired(current: ReaderState, response: CroneCommand): ReaderState =
        when {
            // Unlike most handlers, a non-zero status here leaves the state unchanged instead of
            // disconnecting.
            response.status == 0 ->
                when (current) {
                    is TransactionInitialized -> TransactionMessageFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                        current.descriptors,
                        current.context
                    )
                    is TransactionMessageFromReader -> when (current.message) {
                        // When the message is already OnDeviceCVMRequired, the same instance is
                        // returned, so a repeated notice produces no new state.
                        TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired -> current
                        else -> current.copy(message = TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired)
                    }
                    else -> current
                }
            else -> current
        }

    /**
     * Only Ready and WaitingForAmount record the power source. In every other state the event is
     * dropped.
     */
    private fun onChargeStateChanged(current: ReaderState, enabled: Boolean): ReaderState =
        when (current) {
            is Ready -> current.copy(stats = current.stats.copy(powerSource = enabled))
            is WaitingForAmount -> current.copy(stats = current.stats.copy(powerSource = enabled))
            else -> current
        }

    /**
     * An acknowledged display command moves each Showing or Switching state to its shown or next
     * state. A non-zero status disconnects.
     */
    private fun onDisplayText(current: ReaderState, response: CroneCommand): ReaderState =
        if (response.status == 0)
            when (current) {
                is ConfigurationStarting -> ConfigurationStarted(current.info, current.configurationContext)
                is ConfigurationFailing -> ConfigurationFailed(current.info, current.error)
                is SwitchingToReady -> Ready(current.info, current.stats, current.configuration)
                is SwitchingToWaitingForAmount -> WaitingForAmount(current.info, current.stats, current.configuration)
                is ShowingPaymentCanceledMessage -> PaymentCanceledMessageShown(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.reason
                )
                is DisplayApprovedMessage -> ShowingApprovedMessage(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
                is ShowingThankYouMessage -> ThankYouMessageShown(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
                is SwitchingToUpdating -> UpdateStarted(current.info, current.stats, current.configuration)
                is ShowingGratuityErrorMessage -> when {
                    // A failure that is still pending wins over showing the gratuity error, so the
                    // transaction is declined.
                    current.failure != null -> TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        current.failure
                    )
                    else -> GratuityErrorMessageShown(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.requestType,
                        current.error
                    )
                }
                is ShowingWaitingForInstallmentMessage -> when {
                    // Installment waiting starts only when no failure is pending; otherwise the
                    // transaction is declined.
                    current.failure == null -> WaitingForInstallment(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.options
                    )
                    else -> TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        current.failure
                    )
                }
                is ShowingRemoveCardMessage -> RemoveCardMessageShown(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
                else -> current
            }
        else Disconnecting
}
