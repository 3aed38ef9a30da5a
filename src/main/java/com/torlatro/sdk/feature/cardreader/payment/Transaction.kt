/*
 * Declares one card payment: an id, a reference, an observable state and a single action entry
 * point. User choices and reader state changes both come in as Actions. The state moves through
 * the State classes: configuration loading, reader choice and connection, update, gratuity,
 * instalment, card, PIN and signature, then Completed, or Failed. Most states after loading carry
 * the TransactionInfo, the chosen reader's info and the Reader, so each step can reach that
 * reader. The companion builds a TransactionImpl bound to an events loop.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.meta.Platform
import java.util.UUID

/**
 * One card payment: a state machine driven by [action]s, from the user and from the reader's states.
 * [TransactionImpl] reduces them.
 */
interface Transaction {
    val id: UUID

    val reference: TransactionReference

    /**
     * The name is fully qualified because the nested State class shadows the common state type;
     * observers receive each new Transaction.State through it.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    /**
     * The single input path: user choices and reader changes, the latter wrapped in
     * UpdateReaderState, both go through here.
     */
    fun action(action: Action)

    /**
     * The result of an approved payment, handed to the caller.
     */
    interface ResultPayload : Parcelable {
        val transactionId: String
        val amount: Long
        val gratuityAmount: Long?
        val cardType: String?
        val cardPaymentEntryMode: String?
        val cardholderVerificationMethod: String?
        val tsi: String?
        val tvr: String?
        val authorizationCode: String?
        val applicationName: String?
        val applicationIdentifier: String?
        val maskedPan: String?
        val reference: TransactionReference?
        val referenceNumber: String?
    }

    /**
     * The result of an offline payment forwarded to the backend.
     */
    interface ForwardResultPayload : ResultPayload {
        /**
         * Nullable, like localTransactionId, so a forwarded result may lack either value.
         */
        val approved: Boolean?
        val localTransactionId: String?
    }

    /**
     * Each state's toString returns only its name, so a logged state shows none of the amounts,
     * reader or card data held in its fields.
     */
    sealed class State {
        /**
         * Nothing is started yet.
         */
        object Initial : State() {
            override fun toString() = "Initial"
        }

        /**
         * Waits for the payment configuration, which turns the purchase into a transaction.
         */
        class LoadingPaymentInfo(val info: PurchaseInfo, val directPairUri: String? = null) : State() {
            /**
             * This state still holds a PurchaseInfo, while LoadingReaders and the states after it
             * hold a TransactionInfo.
             */
            override fun toString() = "LoadingPaymentInfo"
        }

        /**
         * Bluetooth is off: waits until a reader can be reached again.
         */
        class BluetoothDisabled(val readerInfo: SelectedReaderInfo?, val info: PurchaseInfo) : State() {
            /**
             * Holds the PurchaseInfo and a nullable reader info, so this state fits whether or not
             * a reader was already chosen.
             */
            override fun toString() = "BluetoothDisabled"
        }

        /**
         * Waits for the list of available readers.
         */
        class LoadingReaders(val info: TransactionInfo, val excludedReaders: Set<String>, val directPairUri: String? = null) : State() {
            /**
             * The excludedReaders set first appears here and is carried by every state up to
             * WaitingReaderTurnedOn, so it lasts through reader selection and connection attempts.
             */
            override fun toString() = "LoadingReaders"
        }

        /**
         * No reader is paired or online.
         */
        class NoReaderAvailable(val info: TransactionInfo, val excludedReaders: Set<String>, val directPairUri: String? = null) : State() {
            /**
             * Has the same fields as LoadingReaders, including the optional direct-pair URI.
             */
            override fun toString() = "NoReaderAvailable"
        }

        /**
         * The user picks one of the available readers.
         */
        class SelectReader(val info: TransactionInfo, val readers: List<AvailableReader>, val excludedReaders: Set<String>) : State() {
            /**
             * readers is the list offered to the user, and the SelectReader action names its
             * choice by a tag string.
             */
            override fun toString() = "SelectReader"
        }

        /**
         * The chosen reader is being engaged.
         */
        class ReservingReader(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val excludedReaders: Set<String>, val reader: Reader) : State() {
            /**
             * From here on, each state holds the Reader object itself alongside its
             * SelectedReaderInfo.
             */
            override fun toString() = "ReservingReader"
        }

        /**
         * Waits for the reader to connect (or be configured) until [timeoutAt], in time since boot.
         */
        class WaitingReaderConnected(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val excludedReaders: Set<String>, val timeoutAt: Long, val reader: Reader, val configuring: Boolean = false) : State() {
            /**
             * timeoutAt is a time since boot, not wall-clock time. configuring is false unless
             * set, and marks a wait for configuration rather than a plain connect.
             */
            override fun toString() = "WaitingReaderConnected"
        }

        /**
         * The reader did not connect: the user is asked to turn it on.
         */
        class WaitingReaderTurnedOn(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val excludedReaders: Set<String>, val timeoutAt: Long, val reader: Reader) : State() {
            /**
             * Carries its own timeoutAt, like WaitingReaderConnected.
             */
            override fun toString() = "WaitingReaderTurnedOn"
        }

        /**
         * A mandatory software update runs on the reader.
         */
        class ReaderUpdating(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val progress: Double, val reader: Reader) : State() {
            /**
             * From the update on, states no longer carry the excludedReaders set.
             */
            override fun toString() = "ReaderUpdating"
        }

        /**
         * The mandatory update failed.
         */
        class UpdateFailed(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val error: UpdateReaderError, val reader: Reader) : State() {
            override fun toString() = "UpdateFailed"
        }

        /**
         * The reader reboots after its update.
         */
        class ReaderRebooting(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val reader: Reader) : State() {
            override fun toString() = "ReaderRebooting"
        }

        /**
         * The sleeping reader is woken up.
         */
        class WakingUpReader(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val reader: Reader) : State() {
            override fun toString() = "WakingUpReader"
        }

        /**
         * The reader starts the transaction.
         */
        class Preparing(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val reader: Reader) : State() {
            override fun toString() = "Preparing"
        }

        /**
         * The reader asks for a gratuity.
         */
        class WaitingForGratuity(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val mode: GratuityRequestType, val maxPercentage: Int, val allowCents: Boolean, val reader: Reader, val availableAccessibilityModes: List<AccessibilityModeType>) : State() {
            /**
             * Carries the gratuity request type together with maxPercentage, allowCents and the
             * accessibility modes available at this step.
             */
            override fun toString() = "WaitingForGratuity"
        }

        /**
         * The reader can't take the gratuity asked for.
         */
        class GratuityNotSupported(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val mode: GratuityRequestType, val reader: Reader) : State() {
            override fun toString() = "GratuityNotSupported"
        }

        /**
         * The payment goes on without gratuity.
         */
        class CancelingGratuity(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val reader: Reader) : State() {
            override fun toString() = "CancelingGratuity"
        }

        /**
         * The chosen gratuity is sent to the reader.
         */
        class SelectingGratuity(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val mode: GratuityRequestType, val gratuity: Long, val isFromPreset: Boolean, val reader: Reader) : State() {
            /**
             * Holds the same gratuity amount, request type and preset flag that the SelectGratuity
             * action carries.
             */
            override fun toString() = "SelectingGratuity"
        }

        /**
         * The reader refused the gratuity.
         */
        class WrongGratuityValue(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val mode: GratuityRequestType, val error: GratuityValueError, val reader: Reader) : State() {
            /**
             * error is the GratuityValueError for the refused value, kept with the mode that was
             * used.
             */
            override fun toString() = "WrongGratuityValue"
        }

        /**
         * The user picks an instalment option.
         */
        class SelectInstallment(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val options: List<InstallmentOption>, val reader: Reader) : State() {
            override fun toString() = "SelectInstallment"
        }

        /**
         * The chosen instalment option is sent to the reader.
         */
        class SelectingInstallment(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val option: InstallmentOption, val reader: Reader) : State() {
            /**
             * Holds the InstallmentOption delivered by the SelectInstallment action.
             */
            override fun toString() = "SelectingInstallment"
        }

        /**
         * The final amount is known: the reader initialises the card transaction.
         */
        class Initializing(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val reader: Reader) : State() {
            override fun toString() = "Initializing"
        }

        /**
         * Waits for the card.
         */
        class PresentCard(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val availableAccessibilityModes: List<AccessibilityModeType>, val reader: Reader) : State() {
            /**
             * These are the accessibility modes offered while the reader waits for the card; the
             * SelectAccessibilityMode action picks one.
             */
            override fun toString() = "PresentCard"
        }

        /**
         * The reader is asked for the configurations of an accessibility mode.
         */
        class PreparingAccessibilityConfiguration(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val accessibilityMode: AccessibilityModeType, val reader: Reader) : State() {
            override fun toString() = "PreparingAccessibilityConfiguration"
        }

        /**
         * The user picks one configuration of the accessibility mode.
         */
        class AccessibilityConfiguration(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val accessibilityMode: AccessibilityModeType, val configuration: List<AccessibilityModeConfig>, val reader: Reader) : State() {
            /**
             * configuration lists the choices, and the ConfigureAccessibilityMode action returns
             * one of them.
             */
            override fun toString() = "AccessibilityConfiguration"
        }

        /**
         * The chosen accessibility configuration is sent to the reader.
         */
        class ConfiguringAccessibilityMode(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val accessibilityMode: AccessibilityModeType, val accessibilityConfiguration: AccessibilityModeConfig, val reader: Reader) : State() {
            override fun toString() = "ConfiguringAccessibilityMode"
        }

        /**
         * The accessibility configuration is dropped.
         */
        class CancelingAccessibilityMode(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val reader: Reader) : State() {
            override fun toString() = "CancelingAccessibilityMode"
        }

        /**
         * The card is read.
         */
        class CardPresented(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val cardEntryMode: CardEntryMode, val reader: Reader) : State() {
            /**
             * From here on, states also carry the CardEntryMode.
             */
            override fun toString() = "CardPresented"
        }

        /**
         * The cardholder picks a payment application of the card.
         */
        class PaymentAppList(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val cardEntryMode: CardEntryMode, val apps: List<CardPaymentApp>, val reader: Reader) : State() {
            /**
             * The SelectPaymentsApp action picks from apps by its appIndex, so that index has to
             * fall within this list.
             */
            override fun toString() = "PaymentAppList"
        }

        /**
         * The chosen application is sent to the reader.
         */
        class SelectingPaymentApp(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val cardEntryMode: CardEntryMode, val app: CardPaymentApp, val reader: Reader) : State() {
            override fun toString() = "SelectingPaymentApp"
        }

        /**
         * The cardholder enters the PIN; [digits] entered so far.
         */
        class PinEntrance(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val cardEntryMode: CardEntryMode, val canSkipPin: Boolean, val digits: Int, val reader: Reader) : State() {
            /**
             * digits is a count of entries, and canSkipPin tells whether skipping is allowed at
             * this point.
             */
            override fun toString() = "PinEntrance"
        }

        /**
         * The PIN was wrong.
         */
        class WrongPinEntered(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val cardEntryMode: CardEntryMode, val lastAttempt: Boolean, val canSkipPin: Boolean, val reader: Reader) : State() {
            override fun toString() = "WrongPinEntered"
        }

        /**
         * The payment is authorised online.
         */
        class Authorizing(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val cardEntryMode: CardEntryMode, val reader: Reader) : State() {
            override fun toString() = "Authorizing"
        }

        /**
         * The cardholder signs on the device.
         */
        class RequireSignature(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val cardEntryMode: CardEntryMode, val cardInfo: CardInfo, val merchantInfo: MerchantInfo, val reader: Reader) : State() {
            /**
             * Holds the CardInfo and the MerchantInfo whose public name is shown while signing;
             * the UploadSignature action brings back the drawn Signature.
             */
            override fun toString() = "RequireSignature"
        }

        /**
         * The signature is sent to the backend.
         */
        class UploadingSignature(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val cardEntryMode: CardEntryMode, val signature: Signature, val reader: Reader) : State() {
            override fun toString() = "UploadingSignature"
        }

        /**
         * Approved: the card is to be removed.
         */
        class RemoveCard internal constructor(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val cardEntryMode: CardEntryMode, internal val payload: TransactionApprovedPayload, val reader: Reader) : State() {
            /**
             * payload is internal, so outside callers see the transaction and reader info but not
             * the approved payload kept for the remove-card step.
             */
            override fun toString() = "RemoveCard"
        }

        /**
         * Approved: the reader shows it.
         */
        class Approved internal constructor(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val cardEntryMode: CardEntryMode, val result: ResultPayload, internal val payload: TransactionApprovedPayload, val reader: Reader) : State() {
            /**
             * result is the public ResultPayload, while the approved payload stays internal.
             */
            override fun toString() = "Approved"
        }

        /**
         * The reader is told to cancel.
         */
        class Canceling(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val reader: Reader) : State() {
            override fun toString() = "Canceling"
        }

        /**
         * The payment is done.
         */
        class Completed internal constructor(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val cardEntryMode: CardEntryMode, val result: ResultPayload, internal val payload: TransactionApprovedPayload, val reader: Reader) : State() {
            /**
             * Like Approved, holds both the public result and the internal payload.
             */
            override fun toString() = "Completed"
        }

        /**
         * The payment failed for [reason].
         */
        class Failed(val readerInfo: SelectedReaderInfo?, val info: PurchaseInfo, val reason: TransactionFailureReason, val reader: Reader?) : State() {
            /**
             * info is a PurchaseInfo, and readerInfo and reader are nullable, so this state can be
             * reached before a reader is chosen or a TransactionInfo exists.
             */
            override fun toString() = "Failed"
        }

        /**
         * The failed payment is closed on the reader.
         */
        class CompletingFailedTransaction(val readerInfo: SelectedReaderInfo?, val info: PurchaseInfo, val reason: TransactionFailureReason, val reader: Reader?) : State() {
            /**
             * Has the same fields as Failed, so the reason and the optional reader remain
             * available while the failure is closed.
             */
            override fun toString() = "CompletingFailedTransaction"
        }
    }

    /**
     * These are the inputs to the state machine. As with states, toString returns only the name,
     * so logged actions omit their data.
     */
    sealed class Action {
        /**
         * Starts a payment from a PurchaseInfo, the same type that LoadingPaymentInfo holds.
         */
        class Start(val info: PurchaseInfo) : Action() {
            override fun toString() = "Start"
        }

        /**
         * Carries a URI string for direct pairing, the same kind of value as the directPairUri
         * fields of the loading states.
         */
        class DirectPair(val uri: String) : Action() {
            override fun toString() = "DirectPair"
        }

        /**
         * Carries a loaded PaymentConfiguration; NoPaymentConfig is the data-free counterpart.
         */
        class PaymentConfigValue(val config: PaymentConfiguration) : Action() {
            override fun toString() = "PaymentConfigValue"
        }

        object NoPaymentConfig : Action() {
            override fun toString() = "NoPaymentConfig"
        }

        /**
         * Delivers a list of the same AvailableReader type that the SelectReader state holds.
         */
        class AvailableReaders(val readers: List<AvailableReader>) : Action() {
            override fun toString() = "AvailableReaders"
        }

        object NotInitialized : Action() {
            override fun toString() = "NotInitialized"
        }

        object ReaderConnectionAvailable : Action() {
            override fun toString() = "ReaderConnectionAvailable"
        }

        /**
         * A separate class from State.BluetoothDisabled, despite sharing its name.
         */
        object BluetoothDisabled : Action() {
            override fun toString() = "BluetoothDisabled"
        }

        /**
         * Names the chosen reader by a tag string.
         */
        class SelectReader(val tag: String) : Action() {
            override fun toString() = "SelectReader"
        }

        /**
         * Wraps a reader state, so reader changes enter through the same action path as user
         * input.
         */
        class UpdateReaderState(val state: ReaderState) : Action() {
            override fun toString() = "UpdateReaderState"
        }

        object RebootTimeout : Action() {
            override fun toString() = "RebootTimeout"
        }

        /**
         * Has the same fields as the SelectingGratuity state: amount, request type and preset
         * flag.
         */
        class SelectGratuity(val gratuity: Long, val mode: GratuityRequestType, val isFromPreset: Boolean) : Action() {
            override fun toString() = "SelectGratuity"
        }

        object CancelGratuity : Action() {
            override fun toString() = "CancelGratuity"
        }

        class SelectInstallment(val option: InstallmentOption) : Action() {
            override fun toString() = "SelectInstallment"
        }

        class SelectAccessibilityMode(val mode: AccessibilityModeType) : Action() {
            override fun toString() = "SelectAccessibilityMode"
        }

        class ConfigureAccessibilityMode(val configuration: AccessibilityModeConfig) : Action() {
            override fun toString() = "ConfigureAccessibilityMode"
        }

        object CancelAccessibilityConfiguration : Action() {
            override fun toString() = "CancelAccessibilityConfiguration"
        }

        /**
         * appIndex is a position in the PaymentAppList state's apps list.
         */
        class SelectPaymentsApp(val appIndex: Int) : Action() {
            override fun toString() = "SelectPaymentsApp"
        }

        /**
         * Carries the drawn Signature that the UploadingSignature state then holds.
         */
        class UploadSignature(val signature: Signature) : Action() {
            override fun toString() = "UploadSignature"
        }

        object Cancel : Action() {
            override fun toString() = "Cancel"
        }

        object CompleteFailedTransaction : Action() {
            override fun toString() = "CompleteFailedTransaction"
        }
    }

    /**
     * Builds a TransactionImpl, passing arguments positionally in its own order: the reporter
     * comes before the readers provider, and Platform.clock is added here rather than by callers.
     * The events loop defaults to TransactionsManager's.
     */
    companion object {
        /**
         * A new transaction in [State.Initial] that runs on the transactions' events loop.
         */
        internal fun create(
            id: UUID,
            reference: TransactionReference,
            paymentConfigurationState: com.torlatro.sdk.commons.state.State<PaymentConfigurationManager.State>,
            availableReadersProviderHolder: AvailableReadersProvider,
            transactionAnalyticsReporter: TransactionAnalyticsReporter,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
            paymentMethodValidator: PaymentMethodValidator,
            offlineTransactionValidator: OfflineTransactionValidator,
            gratuityValidator: CardGratuityValidator,
            translations: Translations,
            eventsLoop: EventsLoop = TransactionsManager.eventsLoop,
        ): Transaction = TransactionImpl(
            id,
            reference,
            paymentConfigurationState,
            transactionAnalyticsReporter,
            availableReadersProviderHolder,
            translations,
            Platform.clock,
            readerConnectionAvailabilityChecker,
            paymentMethodValidator,
            offlineTransactionValidator,
            gratuityValidator,
            eventsLoop,
        )
    }
}
