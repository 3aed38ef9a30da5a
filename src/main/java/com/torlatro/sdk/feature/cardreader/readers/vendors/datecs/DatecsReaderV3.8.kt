package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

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
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.DatecsDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo

/**
 * Each handler is a transition that takes the current ReaderState and a reader reply or event and
 * returns the next state. A handler returns current unchanged when the input does not apply to
 * that state.
 */
class DatecsReaderV3(
    private val state: com.torlatro.sdk.commons.state.State<ReaderState>,
    private val sequence: SequenceNumberImpl,
    private val name: String,
    private val color: ReaderColor,
) : DatecsReader, MultiTransportReader {

    /**
     * This extends AssertionError, so it is an Error rather than an Exception, and a catch (e:
     * Exception) block will not stop it.
     */
    class UnexpectedResponseForState(
        current: ReaderState,
        response: CroneCommand,
    ) : AssertionError("Command $response is not expected in state $current")

    /**
     * Only these states carry presence in their stats. Every other state is returned as is, so the
     * event is lost there.
     */
    private fun onCardPresented(
        current: ReaderState,
        cardPresenceState: CardPresenceState,
    ): ReaderState = when (current) {
        is DatecsReader.State.Ready -> DatecsReader.State.Ready(
            current.info,
            current.stats.copy(cardPresenceState),
            current.configuration,
        )
        is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
            current.info,
            current.stats.copy(cardPresenceState),
            current.configuration,
        )
        is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
            current.info,
            current.stats.copy(cardPresenceState),
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context,
            current.command,
            current.scheduledFailure,
        )
        is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionInitialized(
            current.info,
            current.stats.copy(cardPresenceState),
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context,
        )
        is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
            current.info,
            current.stats.copy(cardPresenceState),
            current.configuration,
            current.transaction,
            current.message,
            current.descriptors,
            current.context,
        )
        else -> current
    }

    /**
     * Each listed state is rebuilt with all of its fields carried over and only the presence in
     * stats changed. This covers more states than onCardPresented, for example PinEntrance and the
     * remove-card screens.
     */
    private fun onCardRemoved(current: ReaderState, response: CroneCommand): ReaderState {
        return when (current) {
            is DatecsReader.State.CardPresentStatus -> DatecsReader.State.CardPresentStatus(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
            is DatecsReader.State.Ready -> DatecsReader.State.Ready(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
            )
            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
            )
            is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.descriptors,
                current.context,
                current.command,
                current.scheduledFailure,
            )
            is DatecsReader.State.ShowingRemoveCardMessage -> DatecsReader.State.ShowingRemoveCardMessage(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                current.command,
            )
            is DatecsReader.State.RemoveCardMessageShown -> DatecsReader.State.RemoveCardMessageShown(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
            is DatecsReader.State.ShowingRemoveCardApprovedWithTip -> DatecsReader.State.ShowingRemoveCardApprovedWithTip(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                current.command,
            )
            is DatecsReader.State.ShownRemoveCardApprovedWithTip -> DatecsReader.State.ShownRemoveCardApprovedWithTip(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                current.command,
            )
            is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.message,
                current.descriptors,
                current.context,
            )
            is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntrance(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.digits,
                current.descriptors,
                current.context,
            )
            else -> current
        }
    }

    private fun onCardStatus(current: ReaderState, response: CroneCommand): ReaderState {
        // A malformed card-status reply, meaning a non-zero status or a payload other than exactly
        // one byte, ends the connection whatever the current state is.
        if (response.status != 0 || response.size != 1) return DatecsReader.State.Disconnecting
        // Only a byte value of 1 counts as an inserted card. Any other value, including 0 or 2, is
        // recorded as NotPresented.
        val cardPresenceState = if (response[0].toInt() == 1) CardPresenceState.CardInserted
        else CardPresenceState.NotPresented
        return when (current) {
            is DatecsReader.State.WaitingCardStatus -> DatecsReader.State.CardPresentStatus(
                current.info,
                current.stats.copy(cardPresenceState),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
            is DatecsReader.State.FetchingCardPresenceStats -> DatecsReader.State.Configured(
                current.info,
                current.stats.copy(cardPresenceState),
                current.configuration,
            )
            is DatecsReader.State.TransactionFetchingCardState -> DatecsReader.State.TransactionInitializing(
                current.info,
                current.stats.copy(cardPresenceState),
                current.configuration,
                current.transaction,
                current.descriptors,
                current.context,
                current.command,
                current.scheduledFailure,
            )
            is DatecsReader.State.Disconnecting -> current
            is DatecsReader.State.TransactionAuthOfflineAuthFinished -> current
            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * Charging is recorded only while idle in Ready or WaitingForAmount. During a transaction the
     * change is not kept.
     */
    private fun onChargeStateChanged(current: ReaderState, isCharging: Boolean): ReaderState =
        when (current) {
            is DatecsReader.State.Ready -> DatecsReader.State.Ready(
                current.info,
                current.stats.copy(isCharging),
                current.configuration,
            )
            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
                current.info,
                current.stats.copy(isCharging),
                current.configuration,
            )
            else -> current
        }

    private fun onCompletePairing(current: ReaderState, command: CroneCommand): ReaderState {
        // Completion is honoured only while the check value is displayed. A reply arriving in any
        // other state leaves that state untouched.
        if (current !is DatecsReader.State.DisplayingCheckValue) return current
        // Status 0, 9 and 18 each lead to their own check-value outcome. Any other status fails
        // the pairing.
        return when (command.status) {
            0 -> DatecsReader.State.CheckValueConfirmed
            9 -> DatecsReader.State.CheckValueTimeout
            18 -> DatecsReader.State.CheckValueRejected
            else -> DatecsReader.State.PairingFailed
        }
    }

    private fun onConfigurationResponse(
        current: DatecsReader.State.ConfigurationBatch,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState =
        if (command != null && command.sequence == response.sequence) with(current) {
            DatecsReader.State.ConfigurationBatch(
                info,
                configurationContext,
                commands,
                results + response.rawData(),
                context,
            )
        } else current

    private fun onConfirmShared(
        current: ReaderState,
        command: CroneCommand,
    ): ReaderState {
        // Out-of-order replies are ignored. A non-zero status fails the pairing only when the
        // reader is at this step.
        if (current !is DatecsReader.State.PairingStarted) return current
        if (command.status != 0) return DatecsReader.State.PairingFailed
        // This copies the payload into a fresh array of command.size bytes, in index order, so the
        // pairing state holds its own bytes.
        val bytes = ByteArray(command.size)
        command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte }
        return DatecsReader.State.ConfirmShared(bytes)
    }

    private fun onDeviceCvmRequired(
        current: ReaderState,
        command: CroneCommand,
    ): ReaderState {
        // A failed status is ignored here rather than treated as an error, so the transaction
        // keeps its current state.
        if (command.status != 0) {
            return current
        }
        return when (current) {
            is DatecsReader.State.TransactionInitialized ->
                with(current) {
                    // An on-device CVM request during an initialized transaction becomes a reader
                    // message, and the remaining transaction fields are carried over.
                    DatecsReader.State.TransactionMessageFromReader(
                        info,
                        stats,
                        configuration,
                        transaction,
                        TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                        descriptors,
                        context,
                    )
                }
            is DatecsReader.State.TransactionMessageFromReader -> {
                // When this message is already shown, the same object is returned instead of an
                // equal copy.
                if (current.message == TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired) current
                else with(current) {
                    DatecsReader.State.TransactionMessageFromReader(
                        info,
                        stats,
                        configuration,
                        transaction,
                        TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                        descriptors,
                        context,
                    )
                }
            }
            else -> current
        }
    }

    private fun onDeviceInfo(
        current: ReaderState,
        command: CroneCommand,
    ): ReaderState {
        // A non-zero status, or a missing serial, capabilities or software, marks the reader
        // Invalid from any state.
        if (command.status != 0) return DatecsReader.State.Invalid
        val info: DatecsDeviceInfo = command.toDeviceInfo()
        val serial = info.serial
        val capabilities = info.capabilities
        val software = info.software
        if (serial == null || capabilities == null || software == null) return DatecsReader.State.Invalid
        return when (current) {
            is DatecsReader.State.Unknown -> {
                // The third and fifth flags are fixed here rather than taken from the device info.
                val readerCapabilities = ReaderCapabilities(
                    capabilities.hasMagstripe,
                    capabilities.hasContactless,
                    true,
                    capabilities.isIntegratedReader,
                    false,
                )
                // A first successful device-info reply builds the reader info from this instance's
                // name and color plus the reported serial, software, KSN size and SAF tag.
                DatecsReader.State.NotConfigured(
                    CardReaderInfo(
                        ReaderModel.DatecsV3,
                        name,
                        color,
                        serial,
                        readerCapabilities,
                        software,
                        info.dukptKsnSize,
                        info.safTag,
                    )
                )
            }
            is DatecsReader.State.FetchingBatteryStats -> DatecsReader.State.FetchingCardPresenceStats(
                current.info,
                current.configuration,
                current.stats.copy(batteryState = info.batteryState),
            )
            else -> current
        }
    }

    private fun onDisplayCheckValue(
        current: ReaderState,
        command: CroneCommand,
    ): ReaderState {
        // As with the other pairing steps, this acts only from NonceShared and fails the pairing
        // on a non-zero status.
        if (current !is DatecsReader.State.NonceShared) return current
        if (command.status != 0) return DatecsReader.State.PairingFailed
        return DatecsReader.State.DisplayingCheckValue
    }

    /**
     * A display acknowledgement moves each Showing or Switching state to its settled counterpart.
     * The result depends only on the current state, never on the command contents.
     */
    private fun onDisplayScreen(
        current: ReaderState,
        command: CroneCommand,
    ): ReaderState = when (current) {
        is DatecsReader.State.ConfigurationFailing -> DatecsReader.State.ConfigurationFailed(
            current.info,
            current.error,
        )
        is DatecsReader.State.SwitchingToReady -> DatecsReader.State.Ready(
            current.info,
            current.stats,
            current.configuration,
        )
        is DatecsReader.State.ConfigurationStarting -> DatecsReader.State.ConfigurationStarted(
            current.info,
            current.configurationContext,
        )
        is DatecsReader.State.SwitchingToUpdating -> DatecsReader.State.UpdateStarted(
            current.info,
            current.stats,
            current.configuration,
        )
        is DatecsReader.State.ShowingRemoveCardApprovedWithTip -> DatecsReader.State.ShownRemoveCardApprovedWithTip(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
            current.command,
        )
        is DatecsReader.State.ShowingRemoveCardMessage -> DatecsReader.State.RemoveCardMessageShown(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
        )
        is DatecsReader.State.ShowingPaymentCanceledMessage -> DatecsReader.State.PaymentCanceledMessageShown(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
        )
        is DatecsReader.State.SwitchingToWaitingForAmount -> DatecsReader.State.WaitingForAmount(
            current.info,
            current.stats,
            current.configuration,
        )
        is DatecsReader.State.ShowingThankYouMessage -> DatecsReader.State.ThankYouMessageShown(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
        )
        is DatecsReader.State.DisplayApprovedMessage -> DatecsReader.State.ShowingApprovedMessage(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
        )
        is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
            // The pending failure decides the outcome after the message is acknowledged. If it is
            // null the reader waits for an installment choice; otherwise the transaction is
            // declined with the second-to-last argument null.
            val failure = current.failure
            if (failure == null) DatecsReader.State.WaitingForInstallment(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.options,
            )
            else DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                failure,
            )
        }
        else -> current
    }

}
