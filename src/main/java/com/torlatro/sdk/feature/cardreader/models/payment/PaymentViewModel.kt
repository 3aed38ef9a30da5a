/*
 * Describes the payment screens' model as a family of state interfaces and a closed set of view
 * intents. A screen reads the current State from the model's state, matches the concrete
 * sub-interface to render, and sends ViewIntents back through intent. Marker interfaces group the
 * states by what they offer: CancelableState for steps the user may cancel, and
 * StateWithTransactionInfo and StateWithReaderInfo for states that carry the amount and the chosen
 * reader. Instances come from the companion's create, which binds the model to a
 * TransactionsManager.
 */
package com.torlatro.sdk.feature.cardreader.models.payment

import com.torlatro.sdk.feature.cardreader.models.ViewModel
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.CardInfo
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.PurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

/**
 * The state of a card payment as the payment screens show it, and what the screens ask of it.
 */
interface PaymentViewModel : ViewModel<PaymentViewModel.State, PaymentViewModel.ViewIntent> {

    /**
     * A payment step that the user may cancel.
     */
    interface CancelableState

    /**
     * A state that shows the transaction's amount, currency, gratuity and card entry.
     */
    interface StateWithTransactionInfo {
        /**
         * Most states carry it, so a screen can show amount, currency and gratuity from this
         * marker alone, without matching the concrete step.
         */
        val info: TransactionInfo
    }

    /**
     * A state of a payment on a chosen reader.
     */
    interface StateWithReaderInfo {
        /**
         * ConnectReader, ReservingReader, SelectInstallment and SelectingInstallment have
         * transaction info without this; BluetoothDisabled, Canceling, Failed, Initial and Loading
         * have neither.
         */
        val cardReaderInfo: SelectedReaderInfo
    }

    /**
     * Root of all payment states; no state carries a kind field, so steps are told apart only by
     * type checks, and since State is not sealed a when over it needs an else branch.
     */
    interface State {
        /**
         * Holds the transaction, the reader and the payment info; the result payload is only on
         * Completed.
         */
        interface Approved : State, StateWithTransactionInfo, StateWithReaderInfo {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            /**
             * Nearly every state carries the Transaction; Failed, Initial and Loading are the only
             * ones without it, so code that needs it must handle those first.
             */
            val transaction: Transaction
        }

        /**
         * cardEntryMode is non-null here and in CardPresented, PaymentAppsList and
         * SelectingPaymentsApp, but nullable on Completed.
         */
        interface Authorizing : State, StateWithTransactionInfo, StateWithReaderInfo {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val cardEntryMode: CardEntryMode
            val transaction: Transaction
        }

        /**
         * Uses PurchaseInfo instead of TransactionInfo and has no reader, so it implements neither
         * info marker although it is cancelable.
         */
        interface BluetoothDisabled : State, CancelableState {
            val info: PurchaseInfo
            val transaction: Transaction
        }

        /**
         * Holds only the transaction and is not a CancelableState.
         */
        interface Canceling : State {
            val transaction: Transaction
        }

        /**
         * Not a CancelableState, just as CancelingGratuity, SelectingAccessibilityMode and
         * ConfiguringAccessibilityMode are not.
         */
        interface CancelingAccessibilityMode : State, StateWithTransactionInfo, StateWithReaderInfo {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
        }

        interface CancelingGratuity : State, StateWithTransactionInfo, StateWithReaderInfo {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
        }

        /**
         * Cancelable, unlike Authorizing, which has exactly the same fields.
         */
        interface CardPresented : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val cardEntryMode: CardEntryMode
            val transaction: Transaction
        }

        /**
         * Holds the result payload; readerConnectionType and cardEntryMode are nullable here, and
         * Failed shares readerConnectionType.
         */
        interface Completed : State, StateWithTransactionInfo, StateWithReaderInfo {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val result: Transaction.ResultPayload
            val readerConnectionType: String?
            val cardEntryMode: CardEntryMode?
        }

        /**
         * Offers the configurations of one mode; ConfiguringAccessibilityMode holds the single
         * configuration picked, the same pair of mode and config that the
         * ConfigureAccessibilityMode intent carries.
         */
        interface ConfigureAccessibilityMode : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val mode: AccessibilityModeType
            val transaction: Transaction
            val configurations: List<AccessibilityModeConfig>
        }

        interface ConfiguringAccessibilityMode : State, StateWithTransactionInfo, StateWithReaderInfo {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val mode: AccessibilityModeType
            val configuration: AccessibilityModeConfig
            val transaction: Transaction
        }

        /**
         * directPairUri is nullable, so a screen must cope with its absence.
         */
        interface ConnectReader : State, StateWithTransactionInfo, CancelableState {
            override val info: TransactionInfo
            val transaction: Transaction
            val directPairUri: String?
        }

        /**
         * Same fields as WaitingForReader plus the configuring flag.
         */
        interface ConnectingToReader : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
            val configuring: Boolean
        }

        /**
         * Carries only a failure reason and the connection type, with no transaction or amount, so
         * a failure screen can show neither.
         */
        interface Failed : State {
            val reason: TransactionFailureReason
            val readerConnectionType: String?
        }

        /**
         * mode is the gratuity style; GratuityNotSupported, SelectingGratuity, WaitingForGratuity
         * and WrongGratuityValue all carry one.
         */
        interface GratuityNotSupported : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
            val mode: GratuityRequestType
        }

        /**
         * Initial and Loading carry no data at all.
         */
        interface Initial : State

        interface Loading : State

        /**
         * apps is a list of names; the SelectApp intent answers with an Int, and
         * SelectingPaymentsApp holds an Int appIndex.
         */
        interface PaymentAppsList : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val cardEntryMode: CardEntryMode
            val apps: List<String>
            val transaction: Transaction
        }

        /**
         * digits is a plain Int; WrongPinEntered repeats canSkipPinEntrance and adds lastAttempt.
         */
        interface PinEntrance : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            val canSkipPinEntrance: Boolean
            val digits: Int
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
        }

        /**
         * hasAccessibilitySupport is its only field beyond the transaction and the two info
         * markers.
         */
        interface PresentCard : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
            val hasAccessibilitySupport: Boolean
        }

        interface ReaderIsSwitchedOff : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
        }

        interface ReaderRebooting : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
        }

        /**
         * progress is a plain Int; the type sets no range on it.
         */
        interface ReaderUpdating : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val progress: Int
            val transaction: Transaction
        }

        /**
         * The CardInfo fields are all nullable strings; the UploadSignature intent is the one that
         * carries a Signature.
         */
        interface RequireSignature : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val cardInfo: CardInfo
            val merchantInfo: MerchantInfo
            val transaction: Transaction
        }

        /**
         * Knows the reader only by a String tag, the same type as AvailableReader.tag, with no
         * SelectedReaderInfo yet.
         */
        interface ReservingReader : State, StateWithTransactionInfo, CancelableState {
            val tag: String
            override val info: TransactionInfo
            val transaction: Transaction
        }

        /**
         * supportedAccessibilityModes also appears on WaitingForGratuity, next to the gratuity
         * fields.
         */
        interface SelectAccessibilityMode : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val supportedAccessibilityModes: List<AccessibilityModeType>
            val transaction: Transaction
        }

        /**
         * options is a list of InstallmentOption; the SelectInstallment intent sends one back, and
         * SelectingInstallment holds one option.
         */
        interface SelectInstallment : State, StateWithTransactionInfo, CancelableState {
            val options: List<InstallmentOption>
            override val info: TransactionInfo
            val transaction: Transaction
        }

        interface SelectingAccessibilityMode : State, StateWithTransactionInfo, StateWithReaderInfo {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val mode: AccessibilityModeType
            val transaction: Transaction
        }

        /**
         * amount and isPreset mirror the gratuity and isPreset of the SelectGratuity intent, typed
         * Long and Boolean in both.
         */
        interface SelectingGratuity : State, StateWithTransactionInfo, StateWithReaderInfo {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
            val mode: GratuityRequestType
            val amount: Long
            val isPreset: Boolean
        }

        interface SelectingInstallment : State, StateWithTransactionInfo {
            val option: InstallmentOption
            override val info: TransactionInfo
            val transaction: Transaction
        }

        interface SelectingPaymentsApp : State, StateWithTransactionInfo, StateWithReaderInfo {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val cardEntryMode: CardEntryMode
            val appIndex: Int
            val transaction: Transaction
        }

        interface StartingTransaction : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
        }

        /**
         * Stays cancelable and exposes the UpdateReaderError as error.
         */
        interface UpdateFailed : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val error: UpdateReaderError
            val transaction: Transaction
        }

        /**
         * Not a CancelableState, as WaitingCardRemoval and Approved are not.
         */
        interface UploadingSignature : State, StateWithTransactionInfo, StateWithReaderInfo {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
        }

        interface WaitingCardRemoval : State, StateWithTransactionInfo, StateWithReaderInfo {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
        }

        /**
         * maxPercentage and allowCents match the Int and Boolean fields of GratuityManager's
         * RequestGratuity command.
         */
        interface WaitingForGratuity : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
            val mode: GratuityRequestType
            val maxPercentage: Int
            val allowCents: Boolean
            val supportedAccessibilityModes: List<AccessibilityModeType>
        }

        interface WaitingForReader : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
        }

        interface WakingUpReader : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
        }

        /**
         * error is a GratuityValueError, the same type the gratuity error commands carry.
         */
        interface WrongGratuityValue : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
            val mode: GratuityRequestType
            val error: GratuityValueError
        }

        /**
         * lastAttempt is a plain flag next to canSkipPinEntrance; no attempt count is carried.
         */
        interface WrongPinEntered : State, StateWithTransactionInfo, StateWithReaderInfo, CancelableState {
            val canSkipPinEntrance: Boolean
            val lastAttempt: Boolean
            override val info: TransactionInfo
            override val cardReaderInfo: SelectedReaderInfo
            val transaction: Transaction
        }
    }

    /**
     * Every intent overrides toString with its bare name, so printing one never shows amounts,
     * references, signatures or other payloads.
     */
    sealed class ViewIntent {
        /**
         * amount and features are Long; tippingConfiguration is the only nullable parameter.
         */
        class Start(val amount: Long, val reference: TransactionReference, val tippingConfiguration: InternalTippingConfiguration?, val features: Long, val readerPaymentProperties: ReaderPaymentProperties, val processingMode: ProcessingMode) : ViewIntent() {
            override fun toString() = "Start"
        }

        /**
         * Stop, Cancel and the other payload-free intents are singletons, so they compare by
         * identity and one instance is shared.
         */
        object Stop : ViewIntent() {
            override fun toString() = "Stop"
        }

        object Cancel : ViewIntent() {
            override fun toString() = "Cancel"
        }

        object CancelActiveTransactions : ViewIntent() {
            override fun toString() = "CancelActiveTransactions"
        }

        object CancelGratuity : ViewIntent() {
            override fun toString() = "CancelGratuity"
        }

        object CompleteFailedTransaction : ViewIntent() {
            override fun toString() = "CompleteFailedTransaction"
        }

        object ShowAvailableAccessibilityModes : ViewIntent() {
            override fun toString() = "ShowAvailableAccessibilityModes"
        }

        object HideAvailableAccessibilityModes : ViewIntent() {
            override fun toString() = "HideAvailableAccessibilityModes"
        }

        object HideAvailableAccessibilityModesInGratuity : ViewIntent() {
            override fun toString() = "HideAvailableAccessibilityModesInGratuity"
        }

        object CancelAccessibilityMode : ViewIntent() {
            override fun toString() = "CancelAccessibilityMode"
        }

        class UploadSignature(val signature: Signature) : ViewIntent() {
            override fun toString() = "UploadSignature"
        }

        class SelectInstallment(val option: InstallmentOption) : ViewIntent() {
            override fun toString() = "SelectInstallment"
        }

        /**
         * app is an Int, the same type as SelectingPaymentsApp.appIndex and CardPaymentApp.id.
         */
        class SelectApp(val app: Int) : ViewIntent() {
            override fun toString() = "SelectApp"
        }

        /**
         * mode is the style a gratuity value needs in order to be read, as in
         * CardGratuityValidator: the full total for Total, the tip alone otherwise.
         */
        class SelectGratuity(val gratuity: Long, val mode: GratuityRequestType, val isPreset: Boolean) : ViewIntent() {
            override fun toString() = "SelectGratuity"
        }

        class SelectAccessibilityMode(val mode: AccessibilityModeType) : ViewIntent() {
            override fun toString() = "SelectAccessibilityMode"
        }

        class ConfigureAccessibilityMode(val mode: AccessibilityModeType, val config: AccessibilityModeConfig) : ViewIntent() {
            override fun toString() = "ConfigureAccessibilityMode"
        }
    }

    /**
     * create is internal, so only module code can build the model, and it always returns a
     * PaymentViewModelImpl bound to the given manager.
     */
    companion object {
        internal fun create(transactionsManager: TransactionsManager): PaymentViewModel = PaymentViewModelImpl(transactionsManager)
    }
}

/**
 * Logger tagged PaymentViewModel, looked up once on first use through lazy and reused afterwards.
 */
internal val com.torlatro.sdk.commons.util.Log.Companion.paymentViewModel by lazy { com.torlatro.sdk.commons.util.Log["PaymentViewModel"] }
