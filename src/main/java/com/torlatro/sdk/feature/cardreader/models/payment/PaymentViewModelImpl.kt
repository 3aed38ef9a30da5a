/*
 * Runs a card payment screen as a state machine over one transaction. View intents, and the states
 * reported by the configuration manager, the transactions manager and the transaction, are wrapped
 * in Actions and passed to action, which computes the next state with reduce inside _state.update.
 * mutate is given to the MutableState as its callback; it uses the old and new state to add or
 * remove the three observers and to send commands to the transaction or the manager. Start leads
 * from Initial through configuration loading and transaction lookup or scheduling, then into
 * transaction-driven states that end in Completed or Failed. Stop returns to Initial.
 */
package com.torlatro.sdk.feature.cardreader.models.payment

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.AvailableReader
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.CardInfo
import com.torlatro.sdk.feature.cardreader.payment.CardPaymentApp
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.InternalTorlatroReaderTippingStyle
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.PayPalReaderTippingStyle
import com.torlatro.sdk.feature.cardreader.payment.PurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import kotlin.math.ceil

/**
 * Everything outside this class goes through transactionsManager. Its paymentSettings receives
 * tipping styles and is observed for the configuration. Its state is observed for the transaction
 * list. It schedules new transactions, and it lists active ones for the bulk cancel.
 */
internal class PaymentViewModelImpl(private val transactionsManager: TransactionsManager) : PaymentViewModel {

    /**
     * These are the inputs to reduce: one wraps a view intent, and the rest mirror states reported
     * by the observers below. Each toString is what the log line in action prints. Apart from
     * Intent, each prints only its kind, so payloads such as card or merchant info do not appear
     * in that line.
     */
    internal sealed class Action {

        /**
         * Routes a view intent through the same reduce path as observer events, so user input and
         * device updates share one transition step and one log line.
         */
        class Intent(val intent: PaymentViewModel.ViewIntent) : Action() {

            override fun toString(): String {
                return "Intent[$intent]"
            }
        }

        /**
         * Carries the gratuity list from a loaded configuration. Entries may be null; they are
         * skipped by the safe calls when maybeUpdateGratuityConfigurations matches entries by
         * reader model.
         */
        class PaymentConfigValue(val gratuityConfigList: List<PaymentConfiguration.Gratuity?>) : Action() {

            override fun toString(): String {
                return "PaymentConfigValue"
            }
        }

        /**
         * Sent when the configuration manager ends in NoConfiguration or Offline. It lets
         * LoadingPaymentConfiguration proceed without sending any tipping styles.
         */
        object NoPaymentConfig : Action() {

            override fun toString(): String {
                return "NoPaymentConfig"
            }
        }

        /**
         * Sent when the transactions manager reports Empty. It moves
         * ConnectingToTransactionsManager to Scheduling, and that transition makes mutate schedule
         * the transaction.
         */
        object NoTransactions : Action() {

            override fun toString(): String {
                return "NoTransactions"
            }
        }

        /**
         * Holds active transactions followed by finished ones. The reducer searches in that order
         * for a reference id match, so an active transaction is found before a finished one with
         * the same id.
         */
        class HasTransactions(val transactions: List<Transaction>) : Action() {

            override fun toString(): String {
                return "HasTransactions"
            }
        }

        /**
         * Carries only the purchase info; the transaction is taken from the current state when
         * this is reduced.
         */
        class BluetoothDisabled(val info: PurchaseInfo) : Action() {

            override fun toString(): String {
                return "BluetoothDisabled"
            }
        }

        class SelectInstallment(val info: TransactionInfo, val options: List<InstallmentOption>) : Action() {

            override fun toString(): String {
                return "SelectInstallment"
            }
        }

        class SelectReader(val info: TransactionInfo, val readers: List<AvailableReader>) : Action() {

            override fun toString(): String {
                return "SelectReader"
            }
        }

        /**
         * directPairUri comes from the transaction's NoReaderAvailable state and may be null. It
         * is copied unchanged into the ConnectReader state.
         */
        class ConnectReader(val info: TransactionInfo, val directPairUri: String?) : Action() {

            override fun toString(): String {
                return "ConnectReader"
            }
        }

        class WaitingForReader(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {

            override fun toString(): String {
                return "WaitingForReader"
            }
        }

        /**
         * configuring is copied from the transaction's WaitingReaderConnected state into the
         * ConnectingToReader state.
         */
        class ConnectingToReader(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo, val configuring: Boolean) : Action() {

            override fun toString(): String {
                return "ConnectingToReader"
            }
        }

        /**
         * Reduced into the ReaderIsSwitchedOff state. It mirrors the transaction's
         * WaitingReaderTurnedOn state, which is why the names differ.
         */
        class PowerOnReader(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {

            override fun toString(): String {
                return "PowerOnReader"
            }
        }

        class WakingUpReader(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {

            override fun toString(): String {
                return "WakingUpReader"
            }
        }

        /**
         * progress is already a whole number here, because the observer rounds the transaction's
         * fractional progress up with ceil before building this action.
         */
        class ReaderUpdating(
            val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo,
            val progress: Int
        ) : Action() {

            override fun toString(): String {
                return "ReaderUpdating"
            }
        }

        class UpdateFailed(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo, val error: UpdateReaderError) : Action() {

            override fun toString(): String {
                return "UpdateFailed"
            }
        }

        class ReaderRebooting(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {

            override fun toString(): String {
                return "ReaderRebooting"
            }
        }

        /**
         * Carries the gratuity request parameters and the accessibility modes available during
         * tipping. All of them are kept in WaitingForGratuity, so the accessibility picker can
         * hand them back.
         */
        class WaitForGratuity(
            val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo,
            val mode: GratuityRequestType, val maxPercentage: Int, val allowCents: Boolean,
            val supportedAccessibilityModes: List<AccessibilityModeType>
        ) : Action() {

            override fun toString(): String {
                return "WaitForGratuity"
            }
        }

        class SetWrongGratuityValue(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo, val mode: GratuityRequestType, val error: GratuityValueError) : Action() {

            override fun toString(): String {
                return "SetWrongGratuityValue"
            }
        }

        class ShowGratuityNotSupported(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo, val mode: GratuityRequestType) : Action() {

            override fun toString(): String {
                return "ShowGratuityNotSupported"
            }
        }


        /**
         * Reduced into StartingTransaction, which mirrors the transaction's Initializing state.
         */
        class Initializing(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {

            override fun toString(): String {
                return "Initializing"
            }
        }

        class PresentCard(
            val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo,
            val supportedAccessibilityModes: List<AccessibilityModeType>
        ) : Action() {

            override fun toString(): String {
                return "PresentCard"
            }
        }

        /**
         * Carries no transaction info and no reader info. Its reducer accepts it only in
         * SelectingAccessibilityMode and copies those fields from that state.
         */
        class ConfigureAccessibilityMode(
            val mode: AccessibilityModeType,
            val configurations: List<AccessibilityModeConfig>
        ) : Action() {

            override fun toString(): String {
                return "ConfigureAccessibilityMode"
            }
        }

        class CardPresented(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo, val entryMode: CardEntryMode) : Action() {

            override fun toString(): String {
                return "CardPresented"
            }
        }

        /**
         * Carries full CardPaymentApp objects, but the reducer keeps only their names for the
         * PaymentAppsList state.
         */
        class SelectPaymentApp(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo, val entryMode: CardEntryMode, val apps: List<CardPaymentApp>) : Action() {

            override fun toString(): String {
                return "SelectPaymentApp"
            }
        }

        class PinEntrance(val canSkipPin: Boolean, val digits: Int, val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {

            override fun toString(): String {
                return "PinEntrance"
            }
        }

        class WrongPinEntered(val canSkipPin: Boolean, val lastAttempt: Boolean, val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {

            override fun toString(): String {
                return "WrongPinEntered"
            }
        }

        class Authorizing(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo, val cardEntryMode: CardEntryMode) : Action() {

            override fun toString(): String {
                return "Authorizing"
            }
        }

        class RequireSignature(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo, val cardInfo: CardInfo, val merchantIno: MerchantInfo) : Action() {

            override fun toString(): String {
                return "RequireSignature"
            }
        }

        class UploadingSignature(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {

            override fun toString(): String {
                return "UploadingSignature"
            }

        }

        class RemoveCard(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {

            override fun toString(): String {
                return "RemoveCard"
            }
        }

        class Approved(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {

            override fun toString(): String {
                return "Approved"
            }
        }

        /**
         * readerConnectionType is the reader's transport text or null, and cardEntryMode may be
         * null. Reducing this action drops the transaction, because Completed does not keep one.
         */
        class Complete(
            val info: TransactionInfo,
            val cardReaderInfo: SelectedReaderInfo, val payload: Transaction.ResultPayload,
            val readerConnectionType: String?, val cardEntryMode: CardEntryMode?
        ) : Action() {

            override fun toString(): String {
                return "Complete"
            }
        }

        /**
         * Carries no transaction. The reducer takes the transaction from the current state, so
         * CompleteFailedTransaction can still address it afterwards.
         */
        class Failed(val reason: TransactionFailureReason, val readerConnectionType: String?) : Action() {

            override fun toString(): String {
                return "Failed"
            }
        }
    }

    /**
     * Groups the concrete states. Each nested class implements a PaymentViewModel.State type
     * rather than subclassing this class, so the reducers match on the nested classes.
     */
    sealed class State {

        /**
         * The state before Start and after Stop. Entering it from any other state makes mutate
         * detach the configuration observer.
         */
        object Initial : PaymentViewModel.State.Initial {

            override fun toString(): String = "Initial"
        }

        /**
         * Holds the Start parameters while the configuration manager is observed. These six values
         * are copied unchanged into ConnectingToTransactionsManager and then Scheduling, where
         * mutate passes them to ScheduleTransaction.
         */
        class LoadingPaymentConfiguration(val amount: Long, val reference: TransactionReference, val tippingConfig: InternalTippingConfiguration?, val features: Long, val readerPaymentProperties: ReaderPaymentProperties, val processingMode: ProcessingMode) : PaymentViewModel.State.Loading {

            override fun toString(): String = "LoadingPaymentConfiguration"
        }

        /**
         * Waits for the transactions manager's first report. The manager observer is added when
         * this state is entered from LoadingPaymentConfiguration.
         */
        class ConnectingToTransactionsManager(val amount: Long, val reference: TransactionReference, val tippingConfig: InternalTippingConfiguration?, val features: Long, val readerPaymentProperties: ReaderPaymentProperties, val processingMode: ProcessingMode) : PaymentViewModel.State.Loading {

            override fun toString(): String = "ConnectingToTransactionsManager"
        }

        /**
         * Entering this state from ConnectingToTransactionsManager makes mutate schedule a
         * transaction with these parameters. The state then waits until a HasTransactions report
         * contains a transaction with the same reference id.
         */
        class Scheduling(val amount: Long, val reference: TransactionReference, val tippingConfig: InternalTippingConfiguration?, val features: Long, val readerPaymentProperties: ReaderPaymentProperties, val processingMode: ProcessingMode) : PaymentViewModel.State.Loading {

            override fun toString(): String = "Scheduling"
        }

        /**
         * The first state that carries a transaction. Entering it swaps the transactions manager
         * observer for an observer on this transaction.
         */
        class ConnectingToTransaction(override val transaction: Transaction) : PaymentViewModel.State.Loading, StateWithTransaction {

            override fun toString(): String = "ConnectingToTransaction"
        }

        /**
         * Kept until a different transaction state arrives; a repeated BluetoothDisabled action
         * does not rebuild it.
         */
        class BluetoothDisabled(override val info: PurchaseInfo, override val transaction: Transaction) : PaymentViewModel.State.BluetoothDisabled, StateWithTransaction {

            override fun toString(): String = "BluetoothDisabled"
        }

        class SelectInstallment(override val options: List<InstallmentOption>, override val info: TransactionInfo, override val transaction: Transaction) : PaymentViewModel.State.SelectInstallment, StateWithTransaction {

            override fun toString(): String = "SelectInstallment"
        }

        /**
         * Entering this state sends the chosen option to the transaction once. toString shows the
         * option's card type and its installment count.
         */
        class SelectingInstallment(override val option: InstallmentOption, override val info: TransactionInfo, override val transaction: Transaction) : PaymentViewModel.State.SelectingInstallment, StateWithTransaction {

            override fun toString(): String = "SelectingInstallment[${option.cardType}, ${option.installments}]"
        }

        class ConnectReader(override val info: TransactionInfo, override val transaction: Transaction, override val directPairUri: String?) : PaymentViewModel.State.ConnectReader, StateWithTransaction {

            override fun toString(): String = "ConnectReader"
        }

        /**
         * Holds the tag of the reader picked from the SelectReader list. Entering this state sends
         * SelectReader with that tag to the transaction.
         */
        class ReservingReader(override val tag: String, override val info: TransactionInfo, override val transaction: Transaction) : PaymentViewModel.State.ReservingReader, StateWithTransaction {

            override fun toString(): String = "ReservingReader[$tag]"
        }

        class WaitingForReader(override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo, override val transaction: Transaction) : PaymentViewModel.State.WaitingForReader, StateWithTransaction {

            override fun toString(): String = "WaitingForReader"
        }

        class ConnectingToReader(override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo, override val transaction: Transaction, override val configuring: Boolean) : PaymentViewModel.State.ConnectingToReader, StateWithTransaction {

            override fun toString(): String = "ConnectingToReader"
        }

        class ReaderIsSwitchedOff(override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo, override val transaction: Transaction) : PaymentViewModel.State.ReaderIsSwitchedOff, StateWithTransaction {

            override fun toString(): String = "ReaderIsSwitchedOff"
        }

        class WakingUpReader(override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo, override val transaction: Transaction) : PaymentViewModel.State.WakingUpReader, StateWithTransaction {

            override fun toString(): String = "WakingUpReader"
        }

        /**
         * A new instance is built for each progress report, each holding the integer progress.
         */
        class ReaderUpdating(
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo,
            override val progress: Int, override val transaction: Transaction
        ) : PaymentViewModel.State.ReaderUpdating, StateWithTransaction {

            override fun toString(): String = "ReaderUpdating[$progress]"
        }

        class UpdateFailed(override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo, override val error: UpdateReaderError, override val transaction: Transaction) : PaymentViewModel.State.UpdateFailed, StateWithTransaction {

            override fun toString(): String = "UpdateFailed[$error]"
        }

        class ReaderRebooting(override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo, override val transaction: Transaction) : PaymentViewModel.State.ReaderRebooting, StateWithTransaction {

            override fun toString(): String = "ReaderRebooting"
        }

        /**
         * Keeps mode, maxPercentage and allowCents, so that after the accessibility picker is
         * opened, HideAvailableAccessibilityModesInGratuity can rebuild this state.
         */
        class WaitingForGratuity(
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo, override val transaction: Transaction,
            override val mode: GratuityRequestType, override val maxPercentage: Int, override val allowCents: Boolean,
            override val supportedAccessibilityModes: List<AccessibilityModeType>
        ) : PaymentViewModel.State.WaitingForGratuity, StateWithTransaction {

            override fun toString(): String = "WaitingForGratuity"
        }

        /**
         * Built only from WaitingForGratuity, by the SelectGratuity intent. Entering it sends
         * SelectGratuity with amount, mode and isPreset to the transaction.
         */
        class SelectingGratuity(
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo, override val transaction: Transaction,
            override val mode: GratuityRequestType, override val amount: Long, override val isPreset: Boolean
        ) : PaymentViewModel.State.SelectingGratuity, StateWithTransaction {

            override fun toString(): String = "SelectingGratuity"
        }

        class GratuityNotSupported(override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo, override val transaction: Transaction, override val mode: GratuityRequestType) : PaymentViewModel.State.GratuityNotSupported, StateWithTransaction {

            override fun toString(): String = "GratuityNotSupported"
        }

        /**
         * Entered only from GratuityNotSupported. Entering it sends CancelGratuity to the
         * transaction.
         */
        class CancelingGratuity(override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo, override val transaction: Transaction) : PaymentViewModel.State.CancelingGratuity, StateWithTransaction {

            override fun toString(): String = "CancelingGratuity"
        }

        class WrongGratuityValue(override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo, override val transaction: Transaction, override val mode: GratuityRequestType, override val error: GratuityValueError) : PaymentViewModel.State.WrongGratuityValue, StateWithTransaction {

            override fun toString(): String = "WrongGratuityValue"
        }

        class StartingTransaction(
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.StartingTransaction, StateWithTransaction {

            override fun toString(): String = "StartingTransaction"
        }

        /**
         * supportedAccessibilityModes is kept so that ShowAvailableAccessibilityModes can open the
         * picker with the same list.
         */
        class PresentCard(
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo,
            internal val supportedAccessibilityModes: List<AccessibilityModeType>, override val transaction: Transaction
        ) : PaymentViewModel.State.PresentCard, StateWithTransaction {

            /**
             * An empty list of modes gives false; any non-empty list gives true.
             */
            override val hasAccessibilitySupport = supportedAccessibilityModes.isNotEmpty()

            override fun toString(): String = "PresentCard"
        }

        /**
         * The last three fields are null when the picker is opened from PresentCard and are all
         * set when it is opened from WaitingForGratuity. Which Hide intent can leave this state
         * depends on that.
         */
        class SelectAccessibilityMode(
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo,
            override val supportedAccessibilityModes: List<AccessibilityModeType>,
            override val transaction: Transaction,
            val mode: GratuityRequestType? = null,
            val maxPercentage: Int? = null,
            val allowCents: Boolean? = null
        ) : PaymentViewModel.State.SelectAccessibilityMode, StateWithTransaction {

            override fun toString(): String = "SelectAccessibilityMode"
        }

        /**
         * Entering this state from SelectAccessibilityMode sends the chosen mode to the
         * transaction. The ConfigureAccessibilityMode action is accepted only in this state.
         */
        class SelectingAccessibilityMode(
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo,
            override val mode: AccessibilityModeType, override val transaction: Transaction
        ) : PaymentViewModel.State.SelectingAccessibilityMode, StateWithTransaction {

            override fun toString(): String = "SelectingAccessibilityMode"
        }

        /**
         * Lists the configurations the transaction offered for the mode. The
         * ConfigureAccessibilityMode and CancelAccessibilityMode intents act only in this state.
         */
        class ConfigureAccessibilityMode(
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo,
            override val mode: AccessibilityModeType, override val transaction: Transaction,
            override val configurations: List<AccessibilityModeConfig>
        ) : PaymentViewModel.State.ConfigureAccessibilityMode, StateWithTransaction {

            override fun toString(): String = "ConfigureAccessibilityMode"
        }

        /**
         * Entering this state from ConfigureAccessibilityMode sends the chosen configuration to
         * the transaction.
         */
        class ConfiguringAccessibilityMode(
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo,
            override val mode: AccessibilityModeType,
            override val configuration: AccessibilityModeConfig,
            override val transaction: Transaction
        ) : PaymentViewModel.State.ConfiguringAccessibilityMode, StateWithTransaction {

            override fun toString(): String = "ConfiguringAccessibilityMode"
        }

        /**
         * Entering this state from ConfigureAccessibilityMode sends
         * CancelAccessibilityConfiguration to the transaction.
         */
        class CancelingAccessibilityMode(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.CancelingAccessibilityMode, StateWithTransaction {

            override fun toString(): String = "CancelingAccessibilityMode"
        }

        class CardPresented(
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo,
            override val cardEntryMode: CardEntryMode, override val transaction: Transaction
        ) : PaymentViewModel.State.CardPresented, StateWithTransaction {

            override fun toString(): String = "CardPresented"
        }

        /**
         * apps holds only app names. The SelectApp intent answers with an Int, which becomes
         * appIndex in the next state.
         */
        class PaymentAppsList(
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo,
            override val cardEntryMode: CardEntryMode, override val apps: List<String>,
            override val transaction: Transaction
        ) : PaymentViewModel.State.PaymentAppsList, StateWithTransaction {

            override fun toString(): String = "PaymentAppsList"
        }

        /**
         * Entering this state from PaymentAppsList sends SelectPaymentsApp with appIndex to the
         * transaction.
         */
        class SelectingPaymentsApp(
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo,
            override val cardEntryMode: CardEntryMode, override val appIndex: Int,
            override val transaction: Transaction
        ) : PaymentViewModel.State.SelectingPaymentsApp, StateWithTransaction {

            override fun toString(): String = "SelectingPaymentsApp"
        }

        class PinEntrance(
            override val canSkipPinEntrance: Boolean, override val digits: Int,
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.PinEntrance, StateWithTransaction {

            override fun toString(): String = "PinEntrance"
        }

        class WrongPinEntered(
            override val canSkipPinEntrance: Boolean, override val lastAttempt: Boolean,
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.WrongPinEntered, StateWithTransaction {

            override fun toString(): String = "WrongPinEntered"
        }

        class Authorizing(
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo,
            override val cardEntryMode: CardEntryMode, override val transaction: Transaction
        ) : PaymentViewModel.State.Authorizing, StateWithTransaction {

            override fun toString(): String = "Authorizing"
        }

        class RequireSignature(
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo,
            override val cardInfo: CardInfo, override val merchantInfo: MerchantInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.RequireSignature, StateWithTransaction {

            override fun toString(): String = "RequireSignature"
        }

        /**
         * Implements the same public RequireSignature type as the state it replaces, with the
         * signature added, and entering it sends UploadSignature. A repeated UploadSignature
         * intent is ignored here, because the reducer checks for the concrete RequireSignature
         * class.
         */
        class UploadSignature(
            val signature: Signature,
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo,
            override val cardInfo: CardInfo, override val merchantInfo: MerchantInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.RequireSignature, StateWithTransaction {

            override fun toString(): String = "UploadSignature"
        }

        class UploadingSignature(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo, override val transaction: Transaction
        ) : PaymentViewModel.State.UploadingSignature, StateWithTransaction {

            override fun toString(): String = "UploadingSignature"
        }

        class WaitingCardRemoval(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo, override val transaction: Transaction
        ) : PaymentViewModel.State.WaitingCardRemoval, StateWithTransaction {

            override fun toString(): String = "WaitingCardRemoval"
        }

        class Approved(override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo, override val transaction: Transaction) : PaymentViewModel.State.Approved,
            StateWithTransaction {

            override fun toString(): String = "Approved"
        }

        /**
         * This is not a StateWithTransaction. Entering it removes the transaction observer. Every
         * later transaction-driven action is ignored, because those reducers need a state that
         * carries a transaction.
         */
        class Completed(
            override val info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo,
            override val result: Transaction.ResultPayload,
            override val readerConnectionType: String?,
            override val cardEntryMode: CardEntryMode?
        ) : PaymentViewModel.State.Completed {

            override fun toString(): String = "Completed"
        }

        /**
         * Keeps the transaction but is not a StateWithTransaction. So the transaction observer is
         * removed on entry, while CompleteFailedTransaction can still reach the transaction.
         */
        class Failed(
            val transaction: Transaction, override val reason: TransactionFailureReason,
            override val readerConnectionType: String?
        ) : PaymentViewModel.State.Failed {

            override fun toString(): String = "Failed"
        }

        /**
         * Entering this state from any other state sends Cancel to the transaction. Later
         * transaction reports still replace it, because their reducers accept any
         * StateWithTransaction.
         */
        class Canceling(override val transaction: Transaction) : PaymentViewModel.State.Canceling, StateWithTransaction {

            override fun toString(): String = "Canceling"
        }

        /**
         * Implements the public Canceling type. Because it is a StateWithTransaction, entering it
         * from Failed reattaches the transaction observer, and mutate also sends
         * CompleteFailedTransaction.
         */
        class CompletingFailedTransaction(override val transaction: Transaction) : PaymentViewModel.State.Canceling, StateWithTransaction {

            override fun toString(): String = "CompletingFailedTransaction"
        }
    }

    /**
     * Marks the states that carry the current transaction. mutate keeps the transaction observer
     * attached exactly while the state implements this, and the transaction-driven reducers act
     * only in such states. Each of those reducers copies current.transaction, so the transaction
     * never changes between consecutive states that carry one.
     */
    internal interface StateWithTransaction {

        val transaction: Transaction
    }

    /**
     * Starts at Initial. mutate is given to the MutableState as its callback and receives the old
     * and new state of a transition to run its side effects.
     */
    private val _state = MutableState.create<PaymentViewModel.State>(State.Initial) { old, new -> mutate(old, new) }

    /**
     * Added when configuration loading ends, and removed once a transaction-carrying state is
     * entered. HasTransaction reports are flattened into one list: active transactions first, then
     * finished ones.
     */
    private val transactionsManagerStateObserver = object : StateObserver<TransactionsManager.State> {
        override fun onNext(state: TransactionsManager.State) {
            when (state) {
                is TransactionsManager.State.Empty -> action(Action.NoTransactions)
                is TransactionsManager.State.HasTransaction -> action(Action.HasTransactions(state.active + state.finished))
            }
        }
    }

    /**
     * Intermediate loading states return without an action. So LoadingPaymentConfiguration waits
     * for a final HasConfiguration, NoConfiguration or Offline report.
     */
    private val paymentConfigurationManagerStateObserver = object : StateObserver<PaymentConfigurationManager.State> {
        override fun onNext(state: PaymentConfigurationManager.State) {
            when (state) {
                is PaymentConfigurationManager.State.WaitingForNetwork -> return
                is PaymentConfigurationManager.State.WaitingForRetry -> return
                is PaymentConfigurationManager.State.Loading -> return
                is PaymentConfigurationManager.State.LoadingOffline -> return
                is PaymentConfigurationManager.State.HasConfiguration -> action(Action.PaymentConfigValue(state.configuration.gratuityConfigs))
                // Offline is handled the same as having no configuration, so the flow moves on
                // without tipping styles being sent.
                PaymentConfigurationManager.State.NoConfiguration, PaymentConfigurationManager.State.Offline -> action(Action.NoPaymentConfig)
            }
        }
    }

    /**
     * Attached to the transaction while the state carries one. Each listed transaction state
     * becomes the matching Action. Unlisted states fall into the empty else branch and change
     * nothing.
     */
    private val transactionStateObserver = object : StateObserver<Transaction.State> {
        override fun onNext(state: Transaction.State) {
            // ReaderUpdating progress is rounded up: 41.2 becomes 42, and 42.0 stays 42. Completed
            // and Failed convert the reader to its connection type text, and Failed also accepts a
            // null reader.
            when (state) {
                is Transaction.State.BluetoothDisabled -> action(Action.BluetoothDisabled(state.info))
                is Transaction.State.SelectReader -> action(Action.SelectReader(state.info, state.readers))
                is Transaction.State.NoReaderAvailable -> action(Action.ConnectReader(state.info, state.directPairUri))
                is Transaction.State.SelectInstallment -> action(Action.SelectInstallment(state.info, state.options))
                is Transaction.State.ReservingReader -> action(Action.WaitingForReader(state.info, state.readerInfo))
                is Transaction.State.WaitingReaderConnected -> action(Action.ConnectingToReader(state.info, state.readerInfo, state.configuring))
                is Transaction.State.WaitingReaderTurnedOn -> action(Action.PowerOnReader(state.info, state.readerInfo))
                is Transaction.State.WakingUpReader -> action(Action.WakingUpReader(state.info, state.readerInfo))
                is Transaction.State.ReaderUpdating -> action(Action.ReaderUpdating(state.info, state.readerInfo, ceil(state.progress).toInt()))
                is Transaction.State.UpdateFailed -> action(Action.UpdateFailed(state.info, state.readerInfo, state.error))
                is Transaction.State.ReaderRebooting -> action(Action.ReaderRebooting(state.info, state.readerInfo))

                is Transaction.State.WaitingForGratuity -> action(Action.WaitForGratuity(state.info, state.readerInfo, state.mode, state.maxPercentage, state.allowCents, state.availableAccessibilityModes))
                is Transaction.State.WrongGratuityValue -> action(Action.SetWrongGratuityValue(state.info, state.readerInfo, state.mode, state.error))
                is Transaction.State.GratuityNotSupported -> action(Action.ShowGratuityNotSupported(state.info, state.readerInfo, state.mode))

                is Transaction.State.Initializing -> action(Action.Initializing(state.info, state.readerInfo))
                is Transaction.State.PresentCard -> action(Action.PresentCard(state.info, state.readerInfo, state.availableAccessibilityModes))
                is Transaction.State.AccessibilityConfiguration -> action(Action.ConfigureAccessibilityMode(state.accessibilityMode, state.configuration))
                is Transaction.State.CardPresented -> action(Action.CardPresented(state.info, state.readerInfo, state.cardEntryMode))
                is Transaction.State.PaymentAppList -> action(Action.SelectPaymentApp(state.info, state.readerInfo, state.cardEntryMode, state.apps))
                is Transaction.State.PinEntrance -> action(Action.PinEntrance(state.canSkipPin, state.digits, state.info, state.readerInfo))
                is Transaction.State.WrongPinEntered -> action(Action.WrongPinEntered(state.canSkipPin, state.lastAttempt, state.info, state.readerInfo))
                is Transaction.State.Authorizing -> action(Action.Authorizing(state.info, state.readerInfo, state.cardEntryMode))
                is Transaction.State.RequireSignature -> action(Action.RequireSignature(state.info, state.readerInfo, state.cardInfo, state.merchantInfo))
                is Transaction.State.UploadingSignature -> action(Action.UploadingSignature(state.info, state.readerInfo))
                is Transaction.State.RemoveCard -> action(Action.RemoveCard(state.info, state.readerInfo))
                is Transaction.State.Approved -> action(Action.Approved(state.info, state.readerInfo))
                is Transaction.State.Completed -> action(Action.Complete(state.info, state.readerInfo, state.result, state.reader.toReaderConnectionType(), state.cardEntryMode))
                is Transaction.State.Failed -> action(Action.Failed(state.reason, state.reader?.toReaderConnectionType()))
                else -> {}
            }
        }
    }

    /**
     * The read-only view of _state that the UI observes.
     */
    override val state: com.torlatro.sdk.commons.state.State<PaymentViewModel.State> = _state

    /**
     * Runs reduce on the current value inside _state.update, then logs the old state, the new
     * state and the action's short toString. The log line is written even when reduce returns the
     * same state.
     */
    private fun action(action: Action) {
        _state.update { value ->
            reduce(value, action).also { new ->
                Log.paymentViewModel.d("State: $value -> $new. " + "Action: $action")
            }
        }
    }

    // Selects the API tipping style for every reader model from the merchant's tipping configuration.
    private fun maybeUpdateGratuityConfigurations(current: State.LoadingPaymentConfiguration, gratuityConfigs: List<PaymentConfiguration.Gratuity?>) {
        // Null when there is no tipping configuration, and that makes the DatecsV2 choice below
        // null.
        val torlatroReaderTippingStyle = current.tippingConfig?.let {
            it.torlatroReaderTippingStyle
        }

        // Finds the first DatecsV2 entry; null entries are skipped by the safe call. With no such
        // entry, every branch below produces null.
        val datecsV2Config = gratuityConfigs.firstOrNull { it?.readerModel == ReaderModel.DatecsV2 }
        // The default is the first available style. It falls back to the setting style when
        // availableStyles is null or empty.
        val datecsV2DefaultGratuity = datecsV2Config?.availableStyles?.firstOrNull() ?: datecsV2Config?.settingStyle
        // Example: with availableStyles [Percent, Total], Amount gives Total, while Percentage and
        // Default both give Percent. With only [Percent], Amount falls back to the default, which
        // is Percent.
        val datecsV2Gratuity = when (torlatroReaderTippingStyle) {
            null -> null
            InternalTorlatroReaderTippingStyle.Default -> datecsV2DefaultGratuity
            InternalTorlatroReaderTippingStyle.Amount -> datecsV2Config?.availableStyles?.firstOrNull {
                it !is GratuityRequestType.Percent
            } ?: datecsV2DefaultGratuity
            InternalTorlatroReaderTippingStyle.Percentage -> datecsV2Config?.availableStyles?.firstOrNull {
                it is GratuityRequestType.Percent
            } ?: datecsV2DefaultGratuity
            // Uses the setting style only when the entry is enabled, with no fallback to the
            // default; a disabled or missing entry gives null.
            InternalTorlatroReaderTippingStyle.SDKConfigured -> {
                datecsV2Config?.let {
                    if (it.isEnabled) {
                        it.settingStyle
                    } else null
                }
            }
            InternalTorlatroReaderTippingStyle.None -> null
        }

        // DatecsV3 follows the PayPal reader tipping style instead of the style used for DatecsV2.
        val payPalReaderTippingStyle = current.tippingConfig?.payPalReaderTippingStyle
        val datecsV3Config = gratuityConfigs.firstOrNull { it?.readerModel == ReaderModel.DatecsV3 }
        // Unlike DatecsV2, the DatecsV3 default has no setting-style fallback, so a null or empty
        // style list gives null.
        val datecsV3DefaultGratuity = datecsV3Config?.availableStyles?.firstOrNull()
        val datecsV3Gratuity = when (payPalReaderTippingStyle) {
            null -> null
            PayPalReaderTippingStyle.Default -> datecsV3DefaultGratuity
            // Takes the first Total or Extra style. For example, [Percent, Extra] gives Extra, and
            // [Percent] falls back to the default, which is Percent.
            PayPalReaderTippingStyle.CustomAmount -> {
                datecsV3Config?.let { config ->
                    config.availableStyles?.firstOrNull {
                        it is GratuityRequestType.Total || it is GratuityRequestType.Extra
                    }
                } ?: datecsV3DefaultGratuity
            }
            is PayPalReaderTippingStyle.PredefinedPercentage -> {
                // Replaces the reader's Percent style with one whose options come from getOptions
                // applied to the entry's maxPercentage. It keeps the reader style's minPAVersion
                // and allowCents. Without a Percent style it falls back to the default.
                datecsV3Config?.let { config ->
                    config.availableStyles?.firstOrNull {
                        it is GratuityRequestType.Percent
                    }?.let {
                        val options = payPalReaderTippingStyle.options
                        if (options != null) {
                            GratuityRequestType.Percent(options.getOptions(config.maxPercentage), it.minPAVersion, it.allowCents)
                        } else {
                            // When the tipping style has no options, Percent is sent with an empty
                            // options list rather than the reader style's own options.
                            GratuityRequestType.Percent(listOf(), it.minPAVersion, it.allowCents)
                        }

                    }
                } ?: datecsV3DefaultGratuity
            }
            // Follows the same rule as DatecsV2: the setting style when the entry is enabled,
            // otherwise null, with no default fallback.
            PayPalReaderTippingStyle.SDKConfigured -> {
                datecsV3Config?.let {
                    if (it.isEnabled) {
                        it.settingStyle
                    } else null
                }
            }
            PayPalReaderTippingStyle.None -> null
        }

        // DatecsTouchV1 ignores both tipping styles from the configuration and uses only its own
        // setting style, and only when the entry is enabled.
        val datecsTouchV1Gratuity = gratuityConfigs.firstOrNull { it?.readerModel == ReaderModel.DatecsTouchV1 }?.let {
            if (it.isEnabled) {
                it.settingStyle
            } else null
        }

        // Every ReaderModel gets an action, even when its value is null, and DatecsV1 shares the
        // DatecsV2 choice. This when has no else branch, so adding a ReaderModel value requires a
        // branch here.
        ReaderModel.values().forEach { model ->
            val value = when (model) {
                ReaderModel.DatecsV1, ReaderModel.DatecsV2 -> datecsV2Gratuity
                ReaderModel.DatecsV3 -> datecsV3Gratuity
                ReaderModel.DatecsTouchV1 -> datecsTouchV1Gratuity
            }
            // Runs inside the reducer for PaymentConfigValue, before the state moves on to
            // ConnectingToTransactionsManager.
            transactionsManager.paymentSettings.action(PaymentConfigurationManager.Action.SelectApiTippingStyle(model, value))
        }
    }

    /**
     * Only a MultiTransportReader yields a type: its active transport, or
     * previousActiveTransportType when no transport is active. Other readers, and a
     * multi-transport reader with neither value, give null.
     */
    private fun Reader.toReaderConnectionType(): String? {
        val transportType = if (this is MultiTransportReader) this.activeTransportType.value ?: previousActiveTransportType else null
        return transportType?.text
    }

    /**
     * Every view intent goes through action, so it is reduced and logged like an observer event.
     */
    override fun intent(intent: PaymentViewModel.ViewIntent) = action(Action.Intent(intent))

    /**
     * Each branch smart-casts action, so the call resolves to the reduce overload for that
     * concrete type. This when is an expression over a sealed class, so a new Action will not
     * compile until it has a branch here.
     */
    internal fun reduce(current: PaymentViewModel.State, action: Action): PaymentViewModel.State = when (action) {
        is Action.Intent -> reduce(current, action.intent)
        is Action.PaymentConfigValue -> reduce(current, action)
        is Action.NoPaymentConfig -> reduce(current, action)
        is Action.NoTransactions -> reduce(current, action)
        is Action.HasTransactions -> reduce(current, action)
        is Action.BluetoothDisabled -> reduce(current, action)
        is Action.SelectInstallment -> reduce(current, action)
        is Action.SelectReader -> reduce(current, action)
        is Action.ConnectReader -> reduce(current, action)
        is Action.WaitingForReader -> reduce(current, action)
        is Action.ConnectingToReader -> reduce(current, action)
        is Action.PowerOnReader -> reduce(current, action)
        is Action.WakingUpReader -> reduce(current, action)
        is Action.ReaderUpdating -> reduce(current, action)
        is Action.UpdateFailed -> reduce(current, action)
        is Action.ReaderRebooting -> reduce(current, action)
        is Action.WaitForGratuity -> reduce(current, action)
        is Action.ShowGratuityNotSupported -> reduce(current, action)
        is Action.SetWrongGratuityValue -> reduce(current, action)
        is Action.Initializing -> reduce(current, action)
        is Action.PresentCard -> reduce(current, action)
        is Action.ConfigureAccessibilityMode -> reduce(current, action)
        is Action.CardPresented -> reduce(current, action)
        is Action.SelectPaymentApp -> reduce(current, action)
        is Action.PinEntrance -> reduce(current, action)
        is Action.WrongPinEntered -> reduce(current, action)
        is Action.Authorizing -> reduce(current, action)
        is Action.RequireSignature -> reduce(current, action)
        is Action.UploadingSignature -> reduce(current, action)
        is Action.RemoveCard -> reduce(current, action)
        is Action.Approved -> reduce(current, action)
        is Action.Complete -> reduce(current, action)
        is Action.Failed -> reduce(current, action)
    }

    /**
     * Dispatches view intents the same way. Each intent reducer checks the current state itself
     * and returns it unchanged when the intent does not apply.
     */
    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent): PaymentViewModel.State = when (intent) {
        is PaymentViewModel.ViewIntent.Start -> reduce(current, intent)
        is PaymentViewModel.ViewIntent.SelectInstallment -> reduce(current, intent)
        is PaymentViewModel.ViewIntent.SelectApp -> reduce(current, intent)
        is PaymentViewModel.ViewIntent.SelectGratuity -> reduce(current, intent)
        is PaymentViewModel.ViewIntent.CancelGratuity -> reduce(current, intent)
        is PaymentViewModel.ViewIntent.Stop -> reduce(current, intent)
        is PaymentViewModel.ViewIntent.UploadSignature -> reduce(current, intent)
        is PaymentViewModel.ViewIntent.Cancel -> reduce(current, intent)
        is PaymentViewModel.ViewIntent.ShowAvailableAccessibilityModes -> reduce(current, intent)
        is PaymentViewModel.ViewIntent.HideAvailableAccessibilityModes -> reduce(current, intent)
        is PaymentViewModel.ViewIntent.SelectAccessibilityMode -> reduce(current, intent)
        is PaymentViewModel.ViewIntent.ConfigureAccessibilityMode -> reduce(current, intent)
        is PaymentViewModel.ViewIntent.CancelAccessibilityMode -> reduce(current, intent)
        is PaymentViewModel.ViewIntent.HideAvailableAccessibilityModesInGratuity -> reduce(current, intent)
        is PaymentViewModel.ViewIntent.CompleteFailedTransaction -> reduce(current, intent)
        is PaymentViewModel.ViewIntent.CancelActiveTransactions -> reduce(current, intent)
    }

    /**
     * Start is accepted only from Initial. A second Start during a payment is ignored, and the
     * running flow continues.
     */
    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent.Start) = if (current is State.Initial)
        State.LoadingPaymentConfiguration(intent.amount, intent.reference, intent.tippingConfiguration, intent.features, intent.readerPaymentProperties, intent.processingMode) else current

    /**
     * Stop resets from any state. mutate then removes the configuration observer and, if the old
     * state carried a transaction, the transaction observer too.
     */
    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent.Stop) = State.Initial

    /**
     * Accepted only in the concrete RequireSignature state. This transition makes mutate send the
     * signature to the transaction.
     */
    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent.UploadSignature): PaymentViewModel.State = if (current is State.RequireSignature)
        State.UploadSignature(intent.signature, current.info, current.cardReaderInfo, current.cardInfo, current.merchantInfo, current.transaction) else current

    /**
     * Accepted only while the installment list is shown. mutate sends the chosen option when
     * SelectingInstallment is entered.
     */
    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent.SelectInstallment) = if (current is State.SelectInstallment)
        State.SelectingInstallment(intent.option, current.info, current.transaction) else current

    /**
     * A state can be canceled only if it both carries a transaction and is a CancelableState. Any
     * other state, such as Failed, ignores Cancel.
     */
    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent.Cancel) = if (current is StateWithTransaction && current is PaymentViewModel.CancelableState)
        State.Canceling(current.transaction) else current

    /**
     * Sends Cancel straight to every active transaction as a side effect of reducing, and leaves
     * the state unchanged. With no active transactions, nothing is sent.
     */
    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent.CancelActiveTransactions): PaymentViewModel.State {
        transactionsManager.activeTransactions.value.forEach { transaction ->
            transaction.action(Transaction.Action.Cancel)
        }
        return current
    }

    /**
     * From PresentCard the gratuity fields stay null. From WaitingForGratuity they are copied, so
     * the gratuity screen can be restored later. Every other state ignores the intent.
     */
    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent.ShowAvailableAccessibilityModes) = when {
        current is State.PresentCard -> State.SelectAccessibilityMode(
            current.info,
            current.cardReaderInfo,
            current.supportedAccessibilityModes,
            current.transaction
        )
        current is State.WaitingForGratuity -> State.SelectAccessibilityMode(
            current.info,
            current.cardReaderInfo,
            current.supportedAccessibilityModes,
            current.transaction,
            mode = current.mode,
            maxPercentage = current.maxPercentage,
            allowCents = current.allowCents
        )
        else -> current
    }

    /**
     * Any SelectAccessibilityMode returns to PresentCard and drops the gratuity fields if they are
     * set. The gratuity path uses HideAvailableAccessibilityModesInGratuity instead.
     */
    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent.HideAvailableAccessibilityModes): PaymentViewModel.State {
        if (current !is State.SelectAccessibilityMode) return current
        return State.PresentCard(
            current.info,
            current.cardReaderInfo,
            current.supportedAccessibilityModes,
            current.transaction
        )
    }

    /**
     * Requires all three gratuity fields, which are set only when the picker was opened from
     * WaitingForGratuity. After these checks they are smart-cast to non-null for the rebuild.
     */
    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent.HideAvailableAccessibilityModesInGratuity): PaymentViewModel.State {
        if (current !is State.SelectAccessibilityMode
            || current.mode == null
            || current.maxPercentage == null
            || current.allowCents == null
        ) return current
        return State.WaitingForGratuity(
            current.info,
            current.cardReaderInfo,
            current.transaction,
            current.mode,
            current.maxPercentage,
            current.allowCents,
            current.supportedAccessibilityModes
        )
    }

    /**
     * Only a Failed state can be completed. The new state carries Failed's transaction and makes
     * mutate send CompleteFailedTransaction.
     */
    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent.CompleteFailedTransaction): PaymentViewModel.State {
        if (current !is State.Failed) return current
        return State.CompletingFailedTransaction(current.transaction)
    }

    /**
     * The mode comes from the intent, and mutate forwards it to the transaction on this
     * transition.
     */
    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent.SelectAccessibilityMode): PaymentViewModel.State {
        if (current !is State.SelectAccessibilityMode) return current
        return State.SelectingAccessibilityMode(
            current.info,
            current.cardReaderInfo,
            intent.mode,
            current.transaction
        )
    }

    /**
     * Both the mode and the configuration come from the intent, not from the current state's mode.
     */
    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent.ConfigureAccessibilityMode): PaymentViewModel.State {
        if (current !is State.ConfigureAccessibilityMode) return current
        return State.ConfiguringAccessibilityMode(
            current.info,
            current.cardReaderInfo,
            intent.mode,
            intent.config,
            current.transaction
        )
    }

    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent.CancelAccessibilityMode): PaymentViewModel.State {
        if (current !is State.ConfigureAccessibilityMode) return current
        return State.CancelingAccessibilityMode(
            current.info,
            current.cardReaderInfo,
            current.transaction
        )
    }

    /**
     * Only GratuityNotSupported can cancel the gratuity step; any other state ignores the intent.
     */
    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent.CancelGratuity) = if (current is State.GratuityNotSupported)
        State.CancelingGratuity(current.info, current.cardReaderInfo, current.transaction) else current

    /**
     * Sends the tipping styles first, then moves to ConnectingToTransactionsManager, whose entry
     * adds the transactions manager observer. A value that arrives in any later state is ignored.
     */
    private fun reduce(current: PaymentViewModel.State, value: Action.PaymentConfigValue): PaymentViewModel.State {
        return if (current is State.LoadingPaymentConfiguration) {
            maybeUpdateGratuityConfigurations(current, value.gratuityConfigList)
            return State.ConnectingToTransactionsManager(current.amount, current.reference, current.tippingConfig, current.features, current.readerPaymentProperties, current.processingMode)
        } else {
            current
        }
    }

    /**
     * Makes the same transition as a loaded configuration, but sends no tipping styles.
     */
    private fun reduce(current: PaymentViewModel.State, config: Action.NoPaymentConfig): PaymentViewModel.State {
        return if (current is State.LoadingPaymentConfiguration) {
            State.ConnectingToTransactionsManager(
                amount = current.amount,
                reference = current.reference,
                tippingConfig = current.tippingConfig,
                features = current.features,
                readerPaymentProperties = current.readerPaymentProperties,
                processingMode = current.processingMode
            )
        } else {
            current
        }
    }

    /**
     * Only ConnectingToTransactionsManager moves to Scheduling, which makes mutate schedule the
     * transaction. An Empty report that arrives while already in Scheduling is ignored.
     */
    private fun reduce(current: PaymentViewModel.State, transactions: Action.NoTransactions) = if (current is State.ConnectingToTransactionsManager)
        State.Scheduling(current.amount, current.reference, current.tippingConfig, current.features, current.readerPaymentProperties, current.processingMode) else current

    /**
     * Matches transactions by reference id. For example, reference id B with reported transactions
     * A and B gives ConnectingToTransaction(B), and nothing is scheduled. With no match,
     * Scheduling keeps waiting, while ConnectingToTransactionsManager moves to Scheduling and so
     * schedules a new transaction.
     */
    private fun reduce(current: PaymentViewModel.State, transactions: Action.HasTransactions) = when {
        current is State.Scheduling -> transactions.transactions.firstOrNull { transaction -> transaction.reference.id == current.reference.id }
            ?.let {
                State.ConnectingToTransaction(it)
            } ?: current
        current is State.ConnectingToTransactionsManager -> transactions.transactions.firstOrNull { transaction -> transaction.reference.id == current.reference.id }
            ?.let {
                State.ConnectingToTransaction(it)
            } ?: State.Scheduling(current.amount, current.reference, current.tippingConfig, current.features, current.readerPaymentProperties, current.processingMode)
        else -> current
    }

    /**
     * Ignored before a transaction exists and while already in BluetoothDisabled, so the first
     * purchase info is the one kept.
     */
    private fun reduce(current: PaymentViewModel.State, disabled: Action.BluetoothDisabled) = when {
        current !is StateWithTransaction -> current
        current is State.BluetoothDisabled -> current
        else -> State.BluetoothDisabled(disabled.info, current.transaction)
    }

    /**
     * Each transaction-driven reducer below follows this pattern. It is ignored before a
     * transaction exists; otherwise it replaces whatever transaction state is current and copies
     * the transaction along.
     */
    private fun reduce(current: PaymentViewModel.State, installment: Action.SelectInstallment) = when {
        current !is StateWithTransaction -> current
        else -> State.SelectInstallment(installment.options, installment.info, current.transaction)
    }

    /**
     * Picks the first online reader, or else the first reader listed. For example, [R1 offline, R2
     * online] gives R2, and [R1 offline, R2 offline] gives R1. mutate sends SelectReader only on
     * entering ReservingReader, so a repeat report while already reserving sends nothing.
     */
    private fun reduce(current: PaymentViewModel.State, reader: Action.SelectReader) = when {
        current !is StateWithTransaction -> current
        else -> reader.readers.firstOrNull { it.isOnline }
            ?.let {
                State.ReservingReader(it.tag, reader.info, current.transaction)
            } ?: State.ReservingReader(reader.readers.first().tag, reader.info, current.transaction)
    }

    /**
     * directPairUri is forwarded exactly as received, including null.
     */
    private fun reduce(
        current: PaymentViewModel.State,
        reader: Action.ConnectReader
    ) : PaymentViewModel.State {
        if (current !is StateWithTransaction) return current
        return State.ConnectReader(reader.info, current.transaction, reader.directPairUri)
    }

    private fun reduce(current: PaymentViewModel.State, reader: Action.WaitingForReader) = when {
        current !is StateWithTransaction -> current
        else -> State.WaitingForReader(reader.info, reader.cardReaderInfo, current.transaction)
    }

    private fun reduce(current: PaymentViewModel.State, reader: Action.ConnectingToReader) = when {
        current !is StateWithTransaction -> current
        else -> State.ConnectingToReader(reader.info, reader.cardReaderInfo, current.transaction, reader.configuring)
    }

    /**
     * A reader that must be turned on is shown as ReaderIsSwitchedOff.
     */
    private fun reduce(current: PaymentViewModel.State, reader: Action.PowerOnReader) = when {
        current !is StateWithTransaction -> current
        else -> State.ReaderIsSwitchedOff(reader.info, reader.cardReaderInfo, current.transaction)
    }

    private fun reduce(current: PaymentViewModel.State, reader: Action.WakingUpReader) = when {
        current !is StateWithTransaction -> current
        else -> State.WakingUpReader(reader.info, reader.cardReaderInfo, current.transaction)
    }

    /**
     * Always builds a new state from the reported progress, even when the value repeats.
     */
    private fun reduce(current: PaymentViewModel.State, updating: Action.ReaderUpdating) = when {
        current !is StateWithTransaction -> current
        else -> State.ReaderUpdating(updating.info, updating.cardReaderInfo, updating.progress, current.transaction)
    }

    private fun reduce(current: PaymentViewModel.State, failed: Action.UpdateFailed) = when {
        current !is StateWithTransaction -> current
        else -> State.UpdateFailed(failed.info, failed.cardReaderInfo, failed.error, current.transaction)
    }

    private fun reduce(current: PaymentViewModel.State, rebooting: Action.ReaderRebooting) = when {
        current !is StateWithTransaction -> current
        else -> State.ReaderRebooting(rebooting.info, rebooting.cardReaderInfo, current.transaction)
    }

    /**
     * Copies the gratuity parameters and the accessibility modes, so they survive a visit to the
     * accessibility picker.
     */
    private fun reduce(current: PaymentViewModel.State, gratuity: Action.WaitForGratuity) = when {
        current !is StateWithTransaction -> current
        else -> State.WaitingForGratuity(gratuity.info, gratuity.cardReaderInfo, current.transaction, gratuity.mode, gratuity.maxPercentage, gratuity.allowCents, gratuity.supportedAccessibilityModes)
    }

    private fun reduce(current: PaymentViewModel.State, supported: Action.ShowGratuityNotSupported) = when {
        current !is StateWithTransaction -> current
        else -> State.GratuityNotSupported(supported.info, supported.cardReaderInfo, current.transaction, supported.mode)
    }

    private fun reduce(current: PaymentViewModel.State, value: Action.SetWrongGratuityValue) = when {
        current !is StateWithTransaction -> current
        else -> State.WrongGratuityValue(value.info, value.cardReaderInfo, current.transaction, value.mode, value.error)
    }

    /**
     * The transaction's Initializing state is shown as StartingTransaction.
     */
    private fun reduce(current: PaymentViewModel.State, initializing: Action.Initializing) = when {
        current !is StateWithTransaction -> current
        else -> State.StartingTransaction(initializing.info, initializing.cardReaderInfo, current.transaction)
    }

    /**
     * Replaces any current transaction-carrying state, including the accessibility picker states.
     */
    private fun reduce(current: PaymentViewModel.State, card: Action.PresentCard) = when {
        current !is StateWithTransaction -> current
        else -> State.PresentCard(card.info, card.cardReaderInfo, card.supportedAccessibilityModes, current.transaction)
    }

    /**
     * Accepted only after a mode was chosen. In any other state, including
     * SelectAccessibilityMode, the configuration list is dropped.
     */
    private fun reduce(
        current: PaymentViewModel.State,
        mode: Action.ConfigureAccessibilityMode
    ) = when (current) {
        is State.SelectingAccessibilityMode -> State.ConfigureAccessibilityMode(
            current.info,
            current.cardReaderInfo,
            mode.mode,
            current.transaction,
            mode.configurations
        )
        else -> current
    }

    private fun reduce(current: PaymentViewModel.State, presented: Action.CardPresented) = when {
        current !is StateWithTransaction -> current
        else -> State.CardPresented(presented.info, presented.cardReaderInfo, presented.entryMode, current.transaction)
    }

    /**
     * Only the app names reach the view, in the order the transaction reported them.
     */
    private fun reduce(current: PaymentViewModel.State, app: Action.SelectPaymentApp) = when {
        current !is StateWithTransaction -> current
        else -> State.PaymentAppsList(app.info, app.cardReaderInfo, app.entryMode, app.apps.map { it.name }, current.transaction)
    }

    /**
     * Accepted only while the app list is shown. intent.app becomes appIndex, and mutate sends it
     * when SelectingPaymentsApp is entered.
     */
    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent.SelectApp) = if (current is State.PaymentAppsList)
        State.SelectingPaymentsApp(current.info, current.cardReaderInfo, current.cardEntryMode, intent.app, current.transaction) else current

    /**
     * Accepted only in WaitingForGratuity. The amount, mode and preset flag all come from the
     * intent.
     */
    private fun reduce(current: PaymentViewModel.State, intent: PaymentViewModel.ViewIntent.SelectGratuity) = if (current is State.WaitingForGratuity)
        State.SelectingGratuity(current.info, current.cardReaderInfo, current.transaction, intent.mode, intent.gratuity, intent.isPreset) else current

    private fun reduce(current: PaymentViewModel.State, entrance: Action.PinEntrance) = when {
        current !is StateWithTransaction -> current
        else -> State.PinEntrance(entrance.canSkipPin, entrance.digits, entrance.info, entrance.cardReaderInfo, current.transaction)
    }

    private fun reduce(current: PaymentViewModel.State, entered: Action.WrongPinEntered) = when {
        current !is StateWithTransaction -> current
        else -> State.WrongPinEntered(entered.canSkipPin, entered.lastAttempt, entered.info, entered.cardReaderInfo, current.transaction)
    }

    private fun reduce(current: PaymentViewModel.State, authorizing: Action.Authorizing) = when {
        current !is StateWithTransaction -> current
        else -> State.Authorizing(authorizing.info, authorizing.cardReaderInfo, authorizing.cardEntryMode, current.transaction)
    }

    /**
     * merchantIno on the action becomes merchantInfo on the state.
     */
    private fun reduce(current: PaymentViewModel.State, signature: Action.RequireSignature) = when {
        current !is StateWithTransaction -> current
        else -> State.RequireSignature(signature.info, signature.cardReaderInfo, signature.cardInfo, signature.merchantIno, current.transaction)
    }

    private fun reduce(current: PaymentViewModel.State, signature: Action.UploadingSignature) = when {
        current !is StateWithTransaction -> current
        else -> State.UploadingSignature(signature.info, signature.cardReaderInfo, current.transaction)
    }

    /**
     * The transaction's RemoveCard state is shown as WaitingCardRemoval.
     */
    private fun reduce(current: PaymentViewModel.State, card: Action.RemoveCard) = when {
        current !is StateWithTransaction -> current
        else -> State.WaitingCardRemoval(card.info, card.cardReaderInfo, current.transaction)
    }

    private fun reduce(current: PaymentViewModel.State, approved: Action.Approved) = when {
        current !is StateWithTransaction -> current
        else -> State.Approved(approved.info, approved.cardReaderInfo, current.transaction)
    }

    /**
     * Completed keeps no transaction. So mutate removes the transaction observer, and no later
     * transaction report can replace the result.
     */
    private fun reduce(current: PaymentViewModel.State, complete: Action.Complete) = when {
        current !is StateWithTransaction -> current
        else -> State.Completed(complete.info, complete.cardReaderInfo, complete.payload, complete.readerConnectionType, complete.cardEntryMode)
    }

    /**
     * Keeps the current transaction in Failed so it can be completed later. Leaving the
     * transaction-carrying states removes its observer.
     */
    private fun reduce(current: PaymentViewModel.State, failed: Action.Failed) = when {
        current !is StateWithTransaction -> current
        else -> State.Failed(current.transaction, failed.reason, failed.readerConnectionType)
    }

    /**
     * Runs the side effects of one transition. Each check looks at old and new together, so most
     * effects fire only on entering a state, not while staying in it. Several checks may fire for
     * one pair, in the order written here.
     */
    internal fun mutate(old: PaymentViewModel.State, new: PaymentViewModel.State) {
        // Configuration observation starts with Start.
        if (old is State.Initial && new is State.LoadingPaymentConfiguration) {
            transactionsManager.paymentSettings.state.addObserver(paymentConfigurationManagerStateObserver)
        }

        // Any return to Initial stops configuration observation.
        if (old !is State.Initial && new is State.Initial) {
            transactionsManager.paymentSettings.state.removeObserver(paymentConfigurationManagerStateObserver)
        }

        // Observation of the transaction list starts when configuration loading ends, with or
        // without a configuration.
        if (old is State.LoadingPaymentConfiguration && new is State.ConnectingToTransactionsManager) {
            transactionsManager.state.addObserver(transactionsManagerStateObserver)
        }

        // Removed whenever LoadingPaymentConfiguration is entered from another state. So a new
        // Start detaches any transactions manager observer left from an earlier run.
        if (old !is State.LoadingPaymentConfiguration && new is State.LoadingPaymentConfiguration) {
            transactionsManager.state.removeObserver(transactionsManagerStateObserver)
        }

        // Sent once per entry. The reducer builds SelectingInstallment only from
        // SelectInstallment.
        if (old !is State.SelectingInstallment && new is State.SelectingInstallment) {
            new.transaction.action(Transaction.Action.SelectInstallment(new.option))
        }

        if (old !is State.ReservingReader && new is State.ReservingReader) {
            new.transaction.action(Transaction.Action.SelectReader(new.tag))
        }

        // Scheduling happens only on the move from ConnectingToTransactionsManager, so waiting in
        // Scheduling never schedules twice.
        if (old is State.ConnectingToTransactionsManager && new is State.Scheduling) {
            transactionsManager.action(TransactionsManager.Action.ScheduleTransaction(
                new.amount,
                new.reference,
                new.tippingConfig,
                new.features,
                new.readerPaymentProperties,
                new.processingMode
            ))
        }

        // Each of the payment-app and accessibility commands fires only on the exact transition
        // that its intent or action produces.
        if (old is State.PaymentAppsList && new is State.SelectingPaymentsApp) {
            new.transaction.action(Transaction.Action.SelectPaymentsApp(new.appIndex))
        }

        if (old is State.SelectAccessibilityMode && new is State.SelectingAccessibilityMode) {
            new.transaction.action(Transaction.Action.SelectAccessibilityMode(new.mode))
        }

        if (old is State.ConfigureAccessibilityMode && new is State.ConfiguringAccessibilityMode) {
            new.transaction.action(Transaction.Action.ConfigureAccessibilityMode(new.configuration))
        }

        if (old is State.ConfigureAccessibilityMode && new is State.CancelingAccessibilityMode) {
            new.transaction.action(Transaction.Action.CancelAccessibilityConfiguration)
        }

        // Handles entry into a transaction-carrying state, for example from
        // ConnectingToTransactionsManager to ConnectingToTransaction, or from Failed to
        // CompletingFailedTransaction. The manager observer is dropped and the transaction is
        // observed. Moves between two such states keep the existing observer, because the
        // transaction is copied unchanged.
        if (old !is StateWithTransaction && new is StateWithTransaction) {
            transactionsManager.state.removeObserver(transactionsManagerStateObserver)
            new.transaction.state.addObserver(transactionStateObserver)
        }

        // Leaving to Completed, Failed or Initial stops observing the old transaction.
        if (old is StateWithTransaction && new !is StateWithTransaction) {
            old.transaction.state.removeObserver(transactionStateObserver)
        }

        // Sends new.signature, which the UploadSignature intent put into the state.
        if (old is State.RequireSignature && new is State.UploadSignature) {
            new.transaction.action(Transaction.Action.UploadSignature(new.signature))
        }

        if (old is State.WaitingForGratuity && new is State.SelectingGratuity) {
            new.transaction.action(Transaction.Action.SelectGratuity(new.amount, new.mode, new.isPreset))
        }

        if (old is State.GratuityNotSupported && new is State.CancelingGratuity) {
            new.transaction.action(Transaction.Action.CancelGratuity)
        }

        // Sent only on entry, so staying in Canceling sends no further Cancel.
        if (old !is State.Canceling && new is State.Canceling) {
            new.transaction.action(Transaction.Action.Cancel)
        }

        // Sent on the move from Failed, using the transaction that Failed kept.
        if (old is State.Failed && new is State.CompletingFailedTransaction) {
            new.transaction.action(Transaction.Action.CompleteFailedTransaction)
        }
    }
}
