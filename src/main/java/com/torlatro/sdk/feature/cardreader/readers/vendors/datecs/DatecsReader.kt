/*
 * Declares every state the Datecs reader machine can be in: connection, key exchange and sleep,
 * then configuration, software update and each step of a payment. Each state is an immutable
 * snapshot. The states past configuration all carry the reader info, stats and configuration, and
 * the transaction states add the TransactionInfo plus what their step needs, such as descriptors,
 * context or payloads. Outside code follows progress through the ReaderState,
 * TransactionReaderStates and manager kinds each state implements, so changing a state's kinds
 * changes what those observers see. Where steps pair up, the Showing or Switching state carries
 * the message and prompt for the reader, and its Shown or result counterpart does not.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.ThankYouMessageState
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageState
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle

/**
 * A Datecs card reader (V1, V2 and V3): its state machine takes reader commands and drives the
 * reader through its transport. All three generations share these states; each state also
 * implements the kinds of [ReaderState] (and of the payment steps) that the state managers
 * and the readers manager tell apart.
 */
internal interface DatecsReader : Reader {

    /**
     * Sealed, so a when expression over State must cover every subclass or use else; adding a
     * state makes such whens elsewhere fail to compile until they handle it.
     */
    sealed class State : ReaderState {
        /**
         * Being final, this replaces the toString that data classes would generate: Ready(...)
         * logs only as Ready, so keys, byte arrays and digit counts never reach logs.
         */
        final override fun toString(): String = javaClass.simpleName

        // Connection

        object Initial : State(), ReaderState.Initial

        /**
         * AttachedToTransport and Connecting are both ReaderState.Connecting; only a match on the
         * Datecs State tells the two apart.
         */
        object AttachedToTransport : State(), ReaderState.Connecting

        object Connecting : State(), ReaderState.Connecting

        /**
         * Disconnecting shares its kind with Resetting, which is also ReaderState.Disconnecting.
         */
        object Disconnecting : State(), ReaderState.Disconnecting

        object Disconnected : State(), ReaderState.Disconnected

        /**
         * Invalid, UnsupportedVersion, InvalidKey and PairingFailed all report
         * ReaderState.Invalid; only the Datecs state says which cause it was.
         */
        object Invalid : State(), ReaderState.Invalid

        /**
         * Unknown maps to ReaderState.Unknown, a kind that no other Datecs state uses.
         */
        object Unknown : State(), ReaderState.Unknown

        object UnsupportedVersion : State(), ReaderState.Invalid

        /**
         * The channel key must be supplied before the reader tells what it is.
         */
        object Unauthorized : State(), ReaderState.Connecting

        /**
         * The held ChannelEncryption is the key being checked, and its kcv is the value compared
         * with the reader's; the state still counts as ReaderState.Connecting.
         */
        class VerifyKey(val encryption: ChannelEncryption) : State(), ReaderState.Connecting

        /**
         * The stored key does not match the reader's: it has to be paired again.
         */
        object InvalidKey : State(), ReaderState.Invalid

        /**
         * The reader answered a failed display with a reset, with the status of that answer.
         */
        class Resetting(val status: Int) : State(), ReaderState.Disconnecting

        // Pairing (key exchange)

        class PairingStarted(val token: Byte, val key: ByteArray) : State(), ReaderState.Connecting

        /**
         * ConfirmShared and NonceShared hold the raw byte arrays exchanged during pairing; as
         * plain classes they compare by identity, not by content.
         */
        class ConfirmShared(val confirm: ByteArray) : State(), ReaderState.Connecting

        class NonceShared(val nonce: ByteArray) : State(), ReaderState.Connecting

        /**
         * The four check-value states differ only by class: none carries data, and all stay
         * ReaderState.Connecting, even when rejected or timed out.
         */
        object DisplayingCheckValue : State(), ReaderState.Connecting

        object CheckValueConfirmed : State(), ReaderState.Connecting

        object CheckValueRejected : State(), ReaderState.Connecting

        object CheckValueTimeout : State(), ReaderState.Connecting

        /**
         * PairingFinished is still ReaderState.Connecting; among the pairing states, only
         * PairingFailed reports Invalid.
         */
        object PairingFinished : State(), ReaderState.Connecting

        object PairingFailed : State(), ReaderState.Invalid

        // Power

        object FallingInSleep : State(), ReaderState.FallingInSleep

        /**
         * Sleeping and WakingUp carry a cnValue byte array, while DeepSleep is a Sleeping kind
         * with no value.
         */
        class Sleeping(val cnValue: ByteArray) : State(), ReaderState.Sleeping

        object DeepSleep : State(), ReaderState.Sleeping

        class WakingUp(val cnValue: ByteArray) : State(), ReaderState.WakingUp

        /**
         * AwaitingAwake holds a wakeUpChain instead and shares the WakingUp kind, so observers see
         * one waking phase across both states.
         */
        class AwaitingAwake(val wakeUpChain: ByteArray) : State(), ReaderState.WakingUp

        /**
         * The brightness is set before [nextState] is entered.
         */
        class SwitchingBrightness(val brightnessLevel: Byte, val nextState: ReaderState) : State()

        // Configuration

        class NotConfigured(override val info: CardReaderInfo) : State(), ReaderState.NotConfigured

        /**
         * ConfigurationStarting implements only the base ReaderConfigurator.State and carries the
         * message to show; ConfigurationStarted drops the message and exposes the context as an
         * override.
         */
        class ConfigurationStarting(
            override val info: CardReaderInfo,
            val message: String,
            val configurationContext: ReaderConfigurator.ConfigurationContext,
        ) : State(), ReaderConfigurator.State

        class ConfigurationStarted(
            override val info: CardReaderInfo,
            override val configurationContext: ReaderConfigurator.ConfigurationContext,
        ) : State(), ReaderConfigurator.State.Started

        /**
         * A data class, so a step can copy it with one more result; equals compares the arrays in
         * results by identity, so equal bytes held in different arrays make two batches differ.
         */
        data class ConfigurationBatch(
            override val info: CardReaderInfo,
            override val configurationContext: ReaderConfigurator.ConfigurationContext,
            override val commands: List<ParametrisedCommand>,
            override val results: List<ByteArray>,
            override val context: String,
        ) : State(), ReaderConfigurator.State.Batch

        /**
         * ConfigurationResult keeps the results and context but no commands, and it is the
         * BatchResult kind rather than Batch.
         */
        class ConfigurationResult(
            override val info: CardReaderInfo,
            override val configurationContext: ReaderConfigurator.ConfigurationContext,
            override val results: List<ByteArray>,
            override val context: String,
        ) : State(), ReaderConfigurator.State.BatchResult

        /**
         * storeAndForwardSupport defaults to Unknown, so a builder that omits it records Unknown
         * rather than unsupported.
         */
        class ConfigurationCommunicationFinished(
            override val info: CardReaderInfo,
            override val namedCommands: Map<String, NamedCommand>,
            override val softwareUpdate: ReaderSoftwareUpdate,
            override val pinByPassSupport: PinByPassSupported,
            override val storeAndForwardSupport: StoreAndForwardSupported = StoreAndForwardSupported.Unknown,
        ) : State(), ReaderConfigurator.State.CommunicationFinished

        /**
         * ConfigurationFailing carries the error and a message for the reader and, like Starting,
         * is only the base kind; ConfigurationFailed keeps the error alone and is the Failed kind.
         */
        class ConfigurationFailing(
            override val info: CardReaderInfo,
            val error: ReaderConfigurator.Error,
            val message: String,
        ) : State(), ReaderConfigurator.State

        class ConfigurationFailed(
            override val info: CardReaderInfo,
            override val error: ReaderConfigurator.Error,
        ) : State(), ReaderConfigurator.State.Failed

        /**
         * From here on, the ReaderConfiguration exists but the stats do not; these states are
         * ReaderState.Configuring, not ReaderConfigurator kinds.
         */
        class FetchUpdateDescriptors(
            override val info: CardReaderInfo,
            val configuration: ReaderConfiguration,
        ) : State(), ReaderState.Configuring

        /**
         * Same batch shape as ConfigurationBatch and also a data class whose arrays compare by
         * identity, but it holds the finished configuration instead of a configurator context.
         */
        data class FetchUpdateDescriptorsBatch(
            override val info: CardReaderInfo,
            val configuration: ReaderConfiguration,
            val commands: List<ParametrisedCommand>,
            val results: List<ByteArray>,
            val context: String,
        ) : State(), ReaderState.Configuring

        /**
         * FetchingBatteryStats and FetchingCardPresenceStats both carry the CardReaderStats
         * gathered so far, which Configured exposes as an override.
         */
        class FetchingBatteryStats(
            override val info: CardReaderInfo,
            val configuration: ReaderConfiguration,
            val stats: CardReaderStats,
        ) : State(), ReaderState.Configuring

        class FetchingCardPresenceStats(
            override val info: CardReaderInfo,
            val configuration: ReaderConfiguration,
            val stats: CardReaderStats,
        ) : State(), ReaderState.Configuring

        /**
         * Configured is the first state with info, stats and configuration all as overrides, the
         * three fields every later state keeps.
         */
        class Configured(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            val configuration: ReaderConfiguration,
        ) : State(), ReaderState.Configured

        // Idle

        class SwitchingToReady(
            val info: CardReaderInfo,
            val stats: CardReaderStats,
            val configuration: ReaderConfiguration,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
        ) : State()

        /**
         * Ready is a data class, so two Ready states with equal info, stats and configuration are
         * equal; it counts as both ReaderState.Ready and ReadyForTransaction.
         */
        data class Ready(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
        ) : State(), ReaderState.Ready, TransactionReaderStates.ReadyForTransaction

        /**
         * Like SwitchingToReady and SwitchingToUpdating, this implements no ReaderState kind and
         * its fields are not overrides, so kind-based observers see none of them; readerPrompt
         * defaults to null.
         */
        class SwitchingToWaitingForAmount(
            val info: CardReaderInfo,
            val stats: CardReaderStats,
            val configuration: ReaderConfiguration,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
        ) : State()

        /**
         * WaitingForAmount is also ReadyForTransaction, so anything matching that kind accepts it
         * just as it accepts Ready.
         */
        data class WaitingForAmount(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
        ) : State(), ReaderState.WaitingForAmount, TransactionReaderStates.ReadyForTransaction

        // Software update

        class SwitchingToUpdating(
            val info: CardReaderInfo,
            val stats: CardReaderStats,
            val configuration: ReaderConfiguration,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
        ) : State()

        /**
         * UpdateStarted, UpdateFailed and UpdateBatch also count as ReadyForTransaction;
         * UpdateBatching and the rebooting states do not.
         */
        class UpdateStarted(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
        ) : State(), UpdateReaderStates.Started, TransactionReaderStates.ReadyForTransaction

        /**
         * UpdateFailed keeps the stats and configuration alongside the UpdateReaderError and still
         * counts as ReadyForTransaction.
         */
        class UpdateFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val error: UpdateReaderError,
        ) : State(), UpdateReaderStates.Failed, TransactionReaderStates.ReadyForTransaction

        /**
         * UpdateBatch carries no command; UpdateBatching is the variant that holds the command
         * builder.
         */
        class UpdateBatch(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
        ) : State(), UpdateReaderStates.Started, TransactionReaderStates.ReadyForTransaction

        /**
         * [transaction] is one that was started while the command ran; it starts once the answer
         * is in.
         */
        class UpdateBatching(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val command: ParametrisedCommand.Builder,
            val transaction: TransactionInfo? = null,
        ) : State(), UpdateReaderStates.Started

        /**
         * UpdateRebooting, UpdateApplying and UpdateReconnecting are all the Rebooting kind, and
         * only the first keeps a command builder.
         */
        class UpdateRebooting(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val command: ParametrisedCommand.Builder,
        ) : State(), UpdateReaderStates.Rebooting

        class UpdateApplying(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
        ) : State(), UpdateReaderStates.Rebooting

        class UpdateReconnecting(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
        ) : State(), UpdateReaderStates.Rebooting

        // Transaction: amount, gratuity, instalments, descriptors

        class TransactionStarted(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
        ) : State(), TransactionReaderStates.TransactionStarted

        /**
         * Keeps the request type, percentage cap and cents flag of the gratuity request, as the
         * GratuityNotSupported kind.
         */
        class GratuityTypeNotSupported(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean,
        ) : State(), TransactionReaderStates.RequestingGratuity.GratuityNotSupported

        /**
         * A null [command] is a gratuity asked in the app, not on the reader.
         */
        class WaitingForGratuity(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean,
            val command: CroneCommand?,
            override val tippingEvent: TippingEvent? = null,
        ) : State(), TransactionReaderStates.RequestingGratuity, GratuityManager.State.WaitingForGratuity

        /**
         * Carries the tag error and style from the tipping event, plus the same nullable
         * CroneCommand slot as WaitingForGratuity.
         */
        class TippingAmountErrorReceived(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean,
            val command: CroneCommand?,
            override val error: TippingEventTagError,
            override val style: TippingEventTagStyle,
        ) : State(), TransactionReaderStates.RequestingGratuity, GratuityManager.State.TippingAmountErrorReceived

        /**
         * Swaps the tag error for a GratuityValueError and adds the message and prompt to show on
         * the reader, as the TippingAmountError kind.
         */
        class ShowingTippingAmountError(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean,
            override val error: GratuityValueError,
            val message: String,
            val command: CroneCommand?,
            val readerPrompt: ReaderPrompt?,
        ) : State(), TransactionReaderStates.RequestingGratuity.TippingAmountError

        /**
         * No longer a RequestingGratuity kind: maxPercentage and allowCents stay as plain fields,
         * gratuity is a Long, and the completed event defaults to null.
         */
        class GratuityProvided(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            override val gratuity: Long,
            override val status: GratuityManager.GratuityStatus,
            override val tippingCompletedEvent: TippingCompletedEvent? = null,
        ) : State(), TransactionReaderStates, GratuityManager.State.GratuityProvided

        /**
         * A [failure] set while the message shows declines the transaction once it is shown.
         */
        class ShowingGratuityErrorMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean,
            override val error: GratuityValueError,
            val message: String,
            val failure: TransactionFailureReason? = null,
            val readerPrompt: ReaderPrompt? = null,
        ) : State(), TransactionReaderStates.RequestingGratuity.GratuityValueInvalid

        /**
         * Drops the message, the cap and the cents flag, keeping only the request type and the
         * error.
         */
        class GratuityErrorMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val error: GratuityValueError,
        ) : State(), TransactionReaderStates, GratuityManager.State.ShowingError

        /**
         * CancelGratuityRequested and CancelingGratuity hold the same fields, but only the first
         * is a GratuityManager kind, so that manager sees the request and not the canceling step.
         */
        class CancelGratuityRequested(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val reason: TransactionFailureReason,
        ) : State(), TransactionReaderStates, GratuityManager.State.CancelGratuityRequested

        class CancelingGratuity(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val reason: TransactionFailureReason,
        ) : State(), TransactionReaderStates

        /**
         * HasGratuityValue drops all request details and keeps only an optional
         * TippingCompletedEvent, null by default.
         */
        class HasGratuityValue(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val tippingCompletedEvent: TippingCompletedEvent? = null,
        ) : State(), TransactionReaderStates, GratuityManager.State.HasGratuityValue

        /**
         * A [failure] set while the message shows declines the transaction once it is shown.
         */
        class ShowingWaitingForInstallmentMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val options: List<InstallmentOption>,
            val message: String,
            val failure: TransactionFailureReason?,
            val readerPrompt: ReaderPrompt? = null,
        ) : State(), TransactionReaderStates

        /**
         * Exposes the options as an override for the InstallmentManager;
         * ShowingWaitingForInstallmentMessage holds the same list only as a plain field.
         */
        class WaitingForInstallment(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val options: List<InstallmentOption>,
        ) : State(), InstallmentManager.State.WaitingForInstallment

        /**
         * Keeps just the chosen option, as the InstallmentManager's InstallmentSelected kind.
         */
        class InstallmentSelected(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val option: InstallmentOption,
        ) : State(), InstallmentManager.State.InstallmentSelected

        /**
         * Carries only the four shared fields and none of the gratuity or instalment details.
         */
        class HasFinalAmount(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
        ) : State(), TransactionReaderStates.HasFinalAmount

        /**
         * A data class whose result arrays compare by identity under equals, as the descriptors
         * fetcher's Batch kind.
         */
        data class FetchDescriptorsBatch(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val commands: List<ParametrisedCommand>,
            override val results: List<ByteArray>,
        ) : State(), DatecsDescriptorsFetcherStates.Batch

        /**
         * Holds the failure reason, as the descriptors fetcher's Canceled kind.
         */
        class FetchDescriptorsCanceled(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val reason: TransactionFailureReason,
        ) : State(), DatecsDescriptorsFetcherStates.Canceled

        /**
         * The descriptors are plain byte arrays and not an override; the next states take them
         * over unchanged.
         */
        class HasDescriptors(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val descriptors: List<ByteArray>,
        ) : State(), TransactionReaderStates.HasDescriptors

        // Transaction: card

        /**
         * Asks whether a card is in place before the transaction is started with [command]. A
         * [scheduledFailure] set meanwhile cancels it instead.
         */
        class TransactionFetchingCardState(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val descriptors: List<ByteArray>,
            val context: String,
            val command: CroneCommand,
            val scheduledFailure: TransactionFailureReason? = null,
        ) : State(), TransactionReaderStates

        /**
         * Repeats TransactionFetchingCardState's fields, including the command and a
         * scheduledFailure that is null by default.
         */
        class TransactionInitializing(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val descriptors: List<ByteArray>,
            val context: String,
            val command: CroneCommand,
            val scheduledFailure: TransactionFailureReason? = null,
        ) : State(), TransactionReaderStates

        /**
         * Drops the command and the scheduled failure; context becomes an override for the
         * initializer, and the state is the Preparing kind.
         */
        class TransactionInitialized(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val descriptors: List<ByteArray>,
            override val context: String,
        ) : State(), TransactionReaderStates.Preparing, TransactionsInitializer.State.Initialized

        /**
         * Keeps the context but not the descriptors.
         */
        class TransactionInitializationFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val context: String,
        ) : State(), TransactionReaderStates, TransactionsInitializer.State.InitializationFailed

        /**
         * A data class whose message is a TransactionPaymentMessagesManager type; its descriptors
         * compare by identity in equals.
         */
        data class TransactionMessageFromReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val message: TransactionPaymentMessagesManager.MessageType,
            val descriptors: List<ByteArray>,
            val context: String,
        ) : State(), TransactionPaymentMessagesManager.State.MessageFromReader

        /**
         * Exposes the digit count as an override; the canceled variants keep it only as a plain
         * field and are not PinEntrance kinds.
         */
        data class PinEntrance(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val digits: Int,
            val descriptors: List<ByteArray>,
            val context: String,
        ) : State(), TransactionReaderStates.PinEntrance

        /**
         * Canceled by the app is a data class and canceled by the reader a plain class, though
         * both hold the same fields.
         */
        data class PinEntranceCanceledByApp(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val digits: Int,
            val descriptors: List<ByteArray>,
            val context: String,
        ) : State(), TransactionReaderStates

        class PinEntranceCanceledByReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val digits: Int,
            val descriptors: List<ByteArray>,
            val context: String,
        ) : State(), TransactionReaderStates

        /**
         * Is both PinEntrance and OnlinePinEntrance, so code matching PinEntrance matches it too;
         * it carries the TransactionConfig instead of descriptors and context.
         */
        data class OnlinePinEntrance(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val digits: Int,
            val transactionConfig: TransactionConfig,
        ) : State(), TransactionReaderStates.PinEntrance, TransactionReaderStates.OnlinePinEntrance

        /**
         * Both online cancel states keep the digits and the TransactionConfig, and neither is a
         * PinEntrance kind.
         */
        data class OnlinePinEntranceCanceledByApp(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val digits: Int,
            val transactionConfig: TransactionConfig,
        ) : State(), TransactionReaderStates

        class OnlinePinEntranceCanceledByReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val digits: Int,
            val transactionConfig: TransactionConfig,
        ) : State(), TransactionReaderStates

        /**
         * The card was read; [response] is what the reader sent, to be authorised.
         */
        class TransactionConfirmedByReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val descriptors: List<ByteArray>,
            override val method: PaymentMethod,
            override val response: List<ByteArray>,
            override val context: String,
        ) : State(), TransactionReaderStates, DatecsTransactionsInitializer.State.TransactionConfirmed

        /**
         * Has the same fields as TransactionConfirmedByReader but is
         * DatecsTransactionsInitializer's TransactionCanceled kind.
         */
        class TransactionCanceledByReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val descriptors: List<ByteArray>,
            override val method: PaymentMethod,
            override val response: List<ByteArray>,
            override val context: String,
        ) : State(), TransactionReaderStates, DatecsTransactionsInitializer.State.TransactionCanceled

        // Transaction: online authorisation

        /**
         * [isTxStopped] is set when the reader itself stopped the transaction (PIN entry canceled
         * on the reader): a failure then declines it without a cancel sent to the reader.
         */
        class TransactionAuthRequired(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val response: List<ByteArray>?,
            val isTxStopped: Boolean = false,
        ) : State(), TransactionAuthorizerState.Required

        /**
         * The only batch state that is the Batch kind; both payloads default to null, and events
         * is a list of CroneCommands.
         */
        class TransactionAuthBatch(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val commands: List<ParametrisedCommand>,
            override val results: List<ByteArray>,
            val events: List<CroneCommand>,
            override val approvedPayload: TransactionApprovedPayload? = null,
            override val declinedPayload: TransactionDeclinedPayload? = null,
        ) : State(), TransactionAuthorizerState.Batch

        /**
         * Events that came while a batch command was outstanding; they are replayed once the
         * batch is done.
         */
        class TransactionAuthBatchStandby(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val commands: List<ParametrisedCommand>,
            val results: List<ByteArray>,
            val events: List<CroneCommand>,
            val approvedPayload: TransactionApprovedPayload? = null,
            val declinedPayload: TransactionDeclinedPayload? = null,
        ) : State(), TransactionAuthorizerState

        /**
         * Adds the command builder to the batch fields and is only the base authorizer kind.
         */
        class TransactionAuthBatchWaiting(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val commands: List<ParametrisedCommand>,
            val results: List<ByteArray>,
            val events: List<CroneCommand>,
            val command: ParametrisedCommand.Builder,
            val approvedPayload: TransactionApprovedPayload? = null,
            val declinedPayload: TransactionDeclinedPayload? = null,
        ) : State(), TransactionAuthorizerState

        /**
         * Keeps nothing of the batch except the TransactionConfig.
         */
        class TransactionAuthBatchDone(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
        ) : State(), TransactionAuthorizerState.BatchDone

        /**
         * The reader canceled the transaction ([event]) while it was authorised online.
         */
        class TransactionAuthCanceled(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val event: CroneCommand,
        ) : State(), TransactionAuthorizerState

        /**
         * Both flags default to false when the state is built without them.
         */
        class TransactionAuthFastContactlessRequestSent(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val isTxStopped: Boolean = false,
            val isDetachedFromReader: Boolean = false,
        ) : State(), TransactionAuthorizerState.FastContactlessRequestSent

        /**
         * Carries no payload and no flags.
         */
        class TransactionAuthFastContactlessCommandFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
        ) : State(), TransactionAuthorizerState.FastContactlessCommandFailed

        /**
         * The on-hold and final approved and declined states each carry their payload and an
         * isDetachedFromReader that has no default.
         */
        class TransactionAuthFastContactlessApproveOnHold(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val approvedPayload: TransactionApprovedPayload,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionAuthorizerState.FastContactlessApproveOnHold

        class TransactionAuthFastContactlessDeclinedOnHold(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val declinedPayload: TransactionDeclinedPayload,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionAuthorizerState.FastContactlessDeclinedOnHold

        class TransactionAuthFastContactlessApproved(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val approvedPayload: TransactionApprovedPayload,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionAuthorizerState.FastContactlessApproved

        class TransactionAuthFastContactlessDeclined(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val declinedPayload: TransactionDeclinedPayload,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionAuthorizerState.FastContactlessDeclined

        /**
         * Keeps the approved payload but no detached flag.
         */
        class TransactionAuthFcDisplayApprovedMessageFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val approvedPayload: TransactionApprovedPayload,
        ) : State(), TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed

        /**
         * The offline states all carry the onlineAuthEvent byte arrays, and each maps to its own
         * TransactionAuthorizerState kind.
         */
        class TransactionAuthOfflineAuthFinishing(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val onlineAuthEvent: List<ByteArray>,
        ) : State(), TransactionAuthorizerState.OfflineAuthFinishing

        /**
         * result is nullable, so a parse that yields no OfflineReceiptData is still held in this
         * state.
         */
        class TransactionAuthParseOnlineAuthEventDone(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val onlineAuthEvent: List<ByteArray>,
            override val result: OfflineReceiptData?,
        ) : State(), TransactionAuthorizerState.OfflineParseOnlineAuthEventDone

        class TransactionAuthOfflineAuthFinished(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val onlineAuthEvent: List<ByteArray>,
        ) : State(), TransactionAuthorizerState.OfflineAuthFinished

        /**
         * TransactionOfflineTxCompleted and TransactionAuthOfflineTxCompleteFailed share their
         * fields and differ only by kind.
         */
        class TransactionOfflineTxCompleted(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val onlineAuthEvent: List<ByteArray>,
        ) : State(), TransactionAuthorizerState.OfflineTxCompleted

        class TransactionAuthOfflineTxCompleteFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val onlineAuthEvent: List<ByteArray>,
        ) : State(), TransactionAuthorizerState.OfflineTxCompleteFailed

        /**
         * [isDetachedFromReader]: the link was lost; the outcome no longer reaches the reader.
         */
        class TransactionValidating(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val response: List<ByteArray>,
            val isDetachedFromReader: Boolean = false,
        ) : State(), TransactionReaderStates.Validating

        /**
         * Only a plain TransactionReaderStates: its TransactionConfig, payload and detached flag
         * are not overrides.
         */
        class TransactionValidated(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            val payload: TransactionApprovedPayload,
            val isDetachedFromReader: Boolean,
        ) : State(), TransactionReaderStates

        // Transaction: outcome

        class TransactionApproved(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            override val isDetachedFromReader: Boolean,
            val isFastContactlessTx: Boolean = false,
        ) : State(), TransactionReaderStates.Approved

        /**
         * Is both SignatureRequired and Collecting, and carries the merchant info plus the message
         * and optional prompt for the reader.
         */
        class SignatureCollecting(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val merchantInfo: MerchantInfo,
            override val payload: TransactionApprovedPayload,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
        ) : State(), TransactionReaderStates.SignatureRequired, TransactionSignatureCollectorState.Collecting

        /**
         * Adds the Signature and requires the detached flag; merchantInfo is no longer an
         * override.
         */
        class SignatureCollected(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val merchantInfo: MerchantInfo,
            override val payload: TransactionApprovedPayload,
            override val signature: Signature,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionSignatureCollectorState.Collected

        /**
         * Keeps the merchant info and payload as plain fields, neither of them an override.
         */
        class SignatureCanceled(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload,
        ) : State(), TransactionSignatureCollectorState.Canceled

        /**
         * isFastContactlessTx defaults to false, as on TransactionApproved; this is the
         * ApprovedMessage state that carries the message.
         */
        class DisplayApprovedMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
            val isFastContactlessTx: Boolean = false,
        ) : State(), TransactionReaderStates.ApprovedMessage

        /**
         * ShowingApprovedMessage and ApprovedMessageShown drop the message and share the
         * ApprovedMessage kind, differing only by their TransactionApprovedMessageState kind.
         */
        class ShowingApprovedMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), TransactionReaderStates.ApprovedMessage, TransactionApprovedMessageState.ShowingApprovedMessage

        class ApprovedMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), TransactionReaderStates.ApprovedMessage, TransactionApprovedMessageState.ApprovedMessageShown

        /**
         * WaitingCardStatus and CardPresentStatus share their fields and are told apart only by
         * their RemoveCardState kind.
         */
        class WaitingCardStatus(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), TransactionReaderStates, RemoveCardState.WaitingCardStatus

        class CardPresentStatus(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), TransactionReaderStates, RemoveCardState.CardStatus

        /**
         * Holds the ShowRemoveCardMessage command to send; its TransactionConfig is not an
         * override.
         */
        class ShowingRemoveCardMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            val command: RemoveCardCommand.ShowRemoveCardMessage,
        ) : State(), TransactionReaderStates.RemoveCard

        /**
         * Drops the command and is also a RemoveCardState kind.
         */
        class RemoveCardMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), TransactionReaderStates.RemoveCard, RemoveCardState.RemoveCardMessageShown

        /**
         * The approved-with-tip pair carries the same command type, and unlike
         * RemoveCardMessageShown, the Shown variant keeps the command.
         */
        class ShowingRemoveCardApprovedWithTip(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            val command: RemoveCardCommand.ShowRemoveCardMessage,
        ) : State(), TransactionReaderStates.RemoveCard

        class ShownRemoveCardApprovedWithTip(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            val command: RemoveCardCommand.ShowRemoveCardMessage,
        ) : State(), TransactionReaderStates.RemoveCard, RemoveCardState.ShownRemoveCardApprovedWithTip

        /**
         * Keeps the payload and the TransactionConfig as overrides, as RemoveCardState's
         * CardIsRemoved.
         */
        class CardIsRemoved(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), TransactionReaderStates, RemoveCardState.CardIsRemoved

        /**
         * Carries the message and prompt, which ThankYouMessageShown drops; both states are
         * Completing.
         */
        class ShowingThankYouMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
        ) : State(), TransactionReaderStates.Completing

        class ThankYouMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), TransactionReaderStates.Completing, ThankYouMessageState.ThankYouMessageShown

        /**
         * Keeps neither payload nor TransactionConfig, and is the only Completed kind; the
         * detached completion below is Completing instead.
         */
        class TransactionCompleted(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
        ) : State(), TransactionReaderStates.Completed

        /**
         * Approved, but the link to the reader is gone: the reader is told nothing more.
         */
        class TransactionCompletedDetachedFromReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), TransactionReaderStates.Completing

        // Transaction: failure

        class TransactionDeclined(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig?,
            override val reason: TransactionFailureReason,
            val showFailureMessage: Boolean = true,
        ) : State(), TransactionReaderStates.Declined

        /**
         * The reader is told to cancel; [completeEvent] is an event that came meanwhile and is
         * handled once it is canceled.
         */
        class TransactionCanceling(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val reason: TransactionFailureReason,
            val showFailureMessage: Boolean,
            val completeEvent: CroneCommand? = null,
            val transactionConfig: TransactionConfig? = null,
        ) : State(), TransactionReaderStates.Failing

        /**
         * Unlike TransactionDeclined, showFailureMessage has no default here and the
         * TransactionConfig may be null.
         */
        class TransactionCanceled(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val reason: TransactionFailureReason,
            val showFailureMessage: Boolean,
            val transactionConfig: TransactionConfig?,
        ) : State(), TransactionReaderStates.Failing

        /**
         * Is Declined like TransactionDeclined, but has no showFailureMessage flag.
         */
        class TransactionFailedDetachedFromReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig?,
            override val reason: TransactionFailureReason,
        ) : State(), TransactionReaderStates.Declined

        /**
         * ShowingPaymentCanceledMessage and PaymentCanceledMessageShown both stay Failing, and
         * only the first holds the message and prompt.
         */
        class ShowingPaymentCanceledMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val reason: TransactionFailureReason,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
        ) : State(), TransactionReaderStates.Failing

        class PaymentCanceledMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val reason: TransactionFailureReason,
        ) : State(), TransactionReaderStates.Failing
    }
}
