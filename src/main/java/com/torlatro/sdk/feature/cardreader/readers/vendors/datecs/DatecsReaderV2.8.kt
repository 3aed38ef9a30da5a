package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod

/**
 * Turns each reader response into the next ReaderState. Most handlers return the current state
 * unchanged when it doesn't expect the response; a few throw UnexpectedResponseForState instead.
 */
class DatecsReaderV2 constructor(
    override val name: String,
    override val color: ReaderColor,
    private val sequence: SequenceNumberImpl
) : DatecsReader,
    MultiTransportReader {

    /**
     * This extends AssertionError, an Error rather than an Exception, so a catch (e: Exception)
     * block does not swallow it.
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) :
        AssertionError("Command $response is not expected in state $current")

    private fun onCardStatus(current: ReaderState, response: CroneCommand) =
        if (response.status == 0 && response.size == 1) {
            /**
             * Byte value 1 means a card is inserted. Every other value counts as not presented.
             */
            val new = if (response[0] == 1) CardPresenceState.CardInserted else CardPresenceState.NotPresented

            when (current) {
                is DatecsReader.State.WaitingCardStatus -> DatecsReader.State.CardPresentStatus(
                    info = current.info,
                    stats = current.stats.copy(cardPresenceState = new),
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload
                )

                is DatecsReader.State.FetchingCardPresenceStats -> DatecsReader.State.Configured(
                    info = current.info,
                    stats = current.stats.copy(cardPresenceState = new),
                    configuration = current.configuration
                )

                is DatecsReader.State.TransactionFetchingCardState -> DatecsReader.State.TransactionInitializing(
                    info = current.info,
                    stats = current.stats.copy(cardPresenceState = new),
                    configuration = current.configuration,
                    transaction = current.transaction,
                    descriptors = current.descriptors,
                    context = current.context,
                    command = current.command,
                    scheduledFailure = current.scheduledFailure,
                )

                is DatecsReader.State.Disconnecting -> current

                else -> throw UnexpectedResponseForState(current, response)
            }
        } else {
            DatecsReader.State.Disconnecting
        }

    /**
     * Only Ready and WaitingForAmount record charging changes. In every other state the update is
     * dropped, not deferred.
     */
    private fun onChargeStateChanged(current: ReaderState, isCharging: Boolean) = when (current) {
        is DatecsReader.State.Ready -> DatecsReader.State.Ready(
            current.info,
            current.stats.copy(isCharging),
            current.configuration
        )

        is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
            current.info,
            current.stats.copy(isCharging),
            current.configuration
        )

        else -> current
    }

    /**
     * Pairing runs PairingStarted, ConfirmShared, NonceShared, DisplayingCheckValue,
     * CheckValueConfirmed, then PairingFinished. A nonzero status at any step gives PairingFailed,
     * and responses out of order are ignored.
     */
    private fun onCompletePairing(current: ReaderState, command: CroneCommand) = when (current) {
        is DatecsReader.State.DisplayingCheckValue -> when (command.status.toInt()) {
            // Status 0, 9 and 18 each have their own outcome. Every other status fails pairing.
            0 -> DatecsReader.State.CheckValueConfirmed
            9 -> DatecsReader.State.CheckValueTimeout
            18 -> DatecsReader.State.CheckValueRejected
            else -> DatecsReader.State.PairingFailed
        }

        else -> current
    }

    private fun onConfigurationResponse(
        current: DatecsReader.State.ConfigurationBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = when {
        // A result is appended only when the response's sequence matches the command in flight.
        // Stale or unsolicited responses are dropped, so results stay in step with commands.
        command == null || command.sequence != response.sequence -> current
        else -> DatecsReader.State.ConfigurationBatch(
            current.info,
            current.configurationContext,
            current.commands,
            current.results + response.rawData(),
            current.context
        )
    }

    private fun onConfirmShared(current: ReaderState, command: CroneCommand) = when (current) {
        is DatecsReader.State.PairingStarted -> when (command.status) {
            0 -> {
                // Copies the whole payload into a new array of exactly command.size bytes.
                val bytes = ByteArray(command.size)
                command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte }
                DatecsReader.State.ConfirmShared(bytes)
            }
            else -> DatecsReader.State.PairingFailed
        }

        else -> current
    }

    /**
     * A failed CVM notification keeps the current state instead of disconnecting, unlike
     * onOnlineAuthRequired.
     */
    private fun onDeviceCvmRequired(current: ReaderState, command: CroneCommand) = if (command.status == 0) {
        when (current) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                current.descriptors,
                current.context
            )

            is DatecsReader.State.TransactionMessageFromReader -> if (current.message != TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired) {
                // A repeated OnDeviceCVMRequired notification returns the existing state object
                // instead of building an equal one.
                DatecsReader.State.TransactionMessageFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                    current.descriptors,
                    current.context
                )
            } else {
                current
            }

            else -> current
        }
    } else {
        current
    }

    private fun onDeviceInfo(current: ReaderState, command: CroneCommand) = when {
        // A nonzero status makes the reader Invalid, even in states that would otherwise ignore
        // device info.
        command.status == 0 -> command.toDeviceInfo().let { info ->
            when {
                // Serial, capabilities and software must all be present, or the reader is Invalid.
                // The capabilities built below always set isEncrypted to true and canDetectDevice
                // to false, whatever the device reports.
                info.serial != null && info.capabilities != null && info.software != null -> when (current) {
                    is DatecsReader.State.Unknown -> DatecsReader.State.NotConfigured(
                        CardReaderInfo(
                            type = ReaderModel.DatecsV2,
                            name = name,
                            color = color,
                            serialId = info.serial!!,
                            capabilities = ReaderCapabilities(
                                hasMagstripe = info.capabilities!!.hasMagstripe,
                                hasContactless = info.capabilities!!.hasContactless,
                                isEncrypted = true,
                                isIntegrated = info.capabilities!!.isIntegratedReader,
                                canDetectDevice = false
                            ),
                            firmware = info.software!!,
                            maxDukptKsn = info.dukptKsnSize
                        )
                    )

                    is DatecsReader.State.FetchingBatteryStats -> DatecsReader.State.FetchingCardPresenceStats(
                        current.info,
                        current.configuration,
                        current.stats.copy(batteryState = info.batteryState)
                    )

                    else -> current
                }

                else -> DatecsReader.State.Invalid
            }
        }

        else -> DatecsReader.State.Invalid
    }

    private fun onDisplayCheckValue(current: ReaderState, command: CroneCommand) = when (current) {
        is DatecsReader.State.NonceShared -> when (command.status) {
            0 -> DatecsReader.State.DisplayingCheckValue
            else -> DatecsReader.State.PairingFailed
        }

        else -> current
    }

    /**
     * Status 0 confirms that the pending text is on screen, which moves each Showing/Switching
     * state to its "shown" or target state.
     */
    private fun onDisplayText(current: ReaderState, command: CroneCommand) = when (command.status) {
        0 -> when (current) {
            is DatecsReader.State.ConfigurationStarting -> DatecsReader.State.ConfigurationStarted(
                current.info,
                current.configurationContext
            )

            is DatecsReader.State.ConfigurationFailing -> DatecsReader.State.ConfigurationFailed(current.info, current.error)
            is DatecsReader.State.SwitchingToReady -> DatecsReader.State.Ready(current.info, current.stats, current.configuration)

            is DatecsReader.State.SwitchingToWaitingForAmount -> DatecsReader.State.WaitingForAmount(
                current.info,
                current.stats,
                current.configuration
            )

            is DatecsReader.State.ShowingPaymentCanceledMessage -> DatecsReader.State.PaymentCanceledMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.reason
            )

            is DatecsReader.State.DisplayApprovedMessage -> DatecsReader.State.ShowingApprovedMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            is DatecsReader.State.ShowingThankYouMessage -> DatecsReader.State.ThankYouMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            is DatecsReader.State.SwitchingToUpdating -> DatecsReader.State.UpdateStarted(current.info, current.stats, current.configuration)
            is DatecsReader.State.ShowingGratuityErrorMessage -> if (current.failure != null) {
                // A failure recorded while the gratuity error was on screen takes priority, so the
                // transaction is declined.
                DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    result = null,
                    error = current.failure
                )
            } else {
                DatecsReader.State.GratuityErrorMessageShown(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.error
                )
            }

            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> if (current.failure == null) {
                // The failure check is reversed here: with no failure, wait for the installment
                // choice, otherwise decline.
                DatecsReader.State.WaitingForInstallment(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.options
                )
            } else {
                DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    result = null,
                    error = current.failure
                )
            }

            is DatecsReader.State.ShowingRemoveCardMessage -> DatecsReader.State.RemoveCardMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            else -> current
        }

        else ->
            if (current is DatecsReader.State.ConfigurationStarting && isResettingAfterDisplayTextFailureEnabled())
                // A display failure causes a reset instead of a disconnect only during
                // ConfigurationStarting with the flag on. The failing status is passed along.
                DatecsReader.State.Resetting(command.status)
            else
                DatecsReader.State.Disconnecting
    }

    private fun onFetchDescriptorsResponse(
        current: DatecsDescriptorsFetcherStates,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = when {
        // This is the same sequence guard as for configuration. A cancelled fetch is not declined
        // until the response to its in-flight command arrives.
        command == null || command.sequence != response.sequence -> current
        // Raw payloads accumulate in arrival order, one for each matching response.
        current is DatecsReader.State.FetchDescriptorsBatch -> DatecsReader.State.FetchDescriptorsBatch(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.commands,
            current.results + response.rawData()
        )

        // The cancellation reason becomes the decline error, with no result attached.
        current is DatecsReader.State.FetchDescriptorsCanceled -> DatecsReader.State.TransactionDeclined(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            result = null,
            error = current.reason
        )

        else -> current
    }

    private fun onFetchUpdateDescriptorsResponse(
        current: DatecsReader.State.FetchUpdateDescriptorsBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = when {
        // Responses that don't match the command in flight leave the update batch unchanged.
        command == null || command.sequence != response.sequence -> current
        else -> DatecsReader.State.FetchUpdateDescriptorsBatch(
            info = current.info,
            configuration = current.configuration,
            commands = current.commands,
            results = current.results + response.rawData(),
            context = current.context
        )
    }

    private fun onFinalizeBonding(current: ReaderState, command: CroneCommand) = when (current) {
        is DatecsReader.State.CheckValueConfirmed -> when (command.status) {
            0 -> DatecsReader.State.PairingFinished
            else -> DatecsReader.State.PairingFailed
        }

        else -> current
    }

    /**
     * Unlike the pairing handlers, a response here in any state other than TransactionInitializing
     * is treated as a protocol error and throws.
     */
    private fun onInitTransaction(current: ReaderState, command: CroneCommand) = when (current) {
        is DatecsReader.State.TransactionInitializing -> when (command.status) {
            0 -> when {
                // Init succeeded, but a failure was scheduled while it was pending, so cancel
                // instead of going on.
                current.scheduledFailure != null -> DatecsReader.State.TransactionCanceling(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.scheduledFailure,
                    false
                )

                else -> DatecsReader.State.TransactionInitialized(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.descriptors,
                    current.context
                )
            }

            else -> DatecsReader.State.TransactionInitializationFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction
            )
        }

        else -> throw UnexpectedResponseForState(current, command)
    }

    private fun onNonceShared(current: ReaderState, command: CroneCommand) = when (current) {
        is DatecsReader.State.ConfirmShared -> when (command.status) {
            0 -> {
                val bytes = ByteArray(command.size)
                command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte }
                DatecsReader.State.NonceShared(bytes)
            }
            else -> DatecsReader.State.PairingFailed
        }

        else -> current
    }

    private fun onOnlineAuthRequired(current: ReaderState, response: CroneCommand): ReaderState = when {
        // A nonzero status disconnects before the current state is even checked.
        response.status != 0 -> DatecsReader.State.Disconnecting

        else -> when (current) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is DatecsReader.State.PinEntrance -> DatecsReader.State.TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is DatecsReader.State.PinEntranceCanceledByReader -> DatecsReader.State.TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is DatecsReader.State.TransactionCanceling -> {
                // The state stays TransactionCanceling, so an authorization that arrives while
                // cancelling does not move the payment on to TransactionConfirmedByReader.
                current.transaction.mutate(response.toCvm())
                current
            }

            is DatecsReader.State.TransactionCanceled -> current
            else -> throw UnexpectedResponseForState(current, response)
        }
    }

}
