/*
 * Turns card-reader payment progress into analytics events. One report method takes changes of
 * transaction state, and the other takes a few events that sit outside the state flow. Both build
 * a JSON payload of purchase and reader fields through dispatch and hand it to send. send finishes
 * the payload on the events loop, adding the SDK version and the organization from the latest user
 * config, then passes it to Analytics as a Gdp event. The user config is shared state: an observer
 * writes it, and each posted send reads it. The constants below fix every domain, page, action,
 * key and value string that is sent.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.StateObserver
import org.json.JSONObject
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError

internal interface TransactionAnalyticsReporter {

    fun report(old: Transaction.State, new: Transaction.State)
    fun report(event: Event)

    /**
     * The companion is itself a function of (Analytics, State, EventsLoop), so calling
     * TransactionAnalyticsReporter(analytics, userConfigState, eventsLoop) builds a
     * TransactionAnalyticsReporterImpl.
     */
    companion object : (Analytics, State<UserConfig?>, EventsLoop) -> TransactionAnalyticsReporter by ({ analytics, userConfigState, eventsLoop -> TransactionAnalyticsReporterImpl(analytics, userConfigState, eventsLoop)})

    /**
     * Each Event is reported through report(event) and is not tied to a state change. Only the
     * tipping events and FcCompletedDetachedFromReader carry purchase info.
     */
    sealed class Event {
        class FcCompletedDetachedFromReader(val info: PurchaseInfo): Event()
        // transactionStatus may be null. It is written with putOpt, so the key is then left out of
        // the payload.
        class RecoverTransactionResult(val clientSessionId: String,val recoveryStatus: Boolean,val transactionStatus: String?): Event()
        class AbortTransactionResult(val clientSessionId: String, val abortStatus: Boolean): Event()
        class TippingInProgressEvent(val tippingEvent: TippingEvent,val purchaseInfo: PurchaseInfo,val readerInfo: SelectedReaderInfo): Event()
        class TippingCompletedTrackEvent(val gratuityStatus: GratuityManager.GratuityStatus,val tippingCompletedEvent: TippingCompletedEvent, val purchaseInfo: PurchaseInfo,val readerInfo: SelectedReaderInfo): Event()
    }
}

/**
 * Every event goes under this domain. The pages group actions by area: reader setup, the card
 * flow, and results reported in the background.
 */
private const val DOMAIN = "Payments"

private const val PAGE_READER = "Reader"
private const val PAGE_CARD = "Card"
private const val PAGE_BACKGROUND = "Background"

// Actions
private const val ACTION_VIEWED_READER_UPDATING = "ViewedReaderUpdating"
private const val ACTION_VIEWED_READER_REBOOTING = "ViewedReaderRebooting"
private const val ACTION_VIEWED_UPDATE_FAILED = "ViewedReaderUpdateFailed"
private const val ACTION_VIEWED_CONNECT_READER = "ViewedConnectReader"
private const val ACTION_VIEWED_CONNECTING_TO_READER = "ViewedConnectingToReader"
private const val ACTION_VIEWED_POWER_ON_READER = "ViewedPowerOnReader"
private const val ACTION_VIEWED_BLUETOOTH_DISABLED = "ViewedBluetoothDisabled"
private const val ACTION_VIEWED_PRESENT_CARD = "ViewedPresentCard"
private const val ACTION_VIEWED_GRATUITY_ERROR = "ViewedRequestGratuityError"
private const val ACTION_VIEWED_REMOVE_CARD = "ViewedRemoveCard"
private const val ACTION_VIEWED_INSTALLMENTS = "ViewedInstallments"
private const val ACTION_VIEWED_AUTHORIZING = "ViewedAuthorzing"
private const val ACTION_COMPLETED_AUTHORIZING = "CompletedAuthorizing"
private const val ACTION_CANCELLED_BY_USER = "CancelledByUser"
private const val ACTION_VIEWED_REQUEST_GRATUITY = "ViewedRequestGratuity"
private const val ACTION_VIEWED_PAYMENT_STARTING = "ViewedPaymentStarting"
private const val ACTION_VIEWED_INITIALIZING_PAYMENT = "ViewedInitializingTransaction"
private const val ACTION_PRESENTED_CARD = "PresentedCard"
private const val ACTION_VIEWED_PIN_ENTRY = "ViewedPinEntry"
private const val ACTION_CLICKED_PIN_DIGIT = "ClickedPinDigit"
private const val ACTION_CLICKED_PIN_CLEAR = "ClickedPinClear"
private const val ACTION_CLICKED_PIN_CONFIRM = "ClickedPinConfirm"
private const val ACTION_PIN_BYPASSED_PIN = "BypassedPin"
private const val ACTION_CANCELLED_SIGNATURE = "CancelledSignature"
private const val ACTION_FINALIZED_PAYMENT = "FinalizedPayment"
private const val ACTION_VIEWED_SIGNATURE = "ViewedSignature"
private const val ACTION_REMOVED_CARD = "RemovedCard"
private const val ACTION_CLICKED_CONFIRM_SIGNATURE = "ClickedConfirmSignature"
private const val ACTION_STARTED_UPLOADING_SIGNATURE = "StartedUploadingSignature"
private const val ACTION_CLICKED_INSTALLMENTS = "ClickedInstallments"
private const val ACTION_STARTED_WAKING_UP_READER = "StartedWakingUpReader"
private const val ACTION_TIPPING_COMPLETED = "CompletedGratuitySelection"
private const val ACTION_TIPPING_CLICKED_GO_BACK = "ClickedGoBack"
private const val ACTION_TIPPING_UNKNOWN = "Unknown"
private const val ACTION_TIPPING_SELECTED_ADD_TIP = "SelectedAddTip"
private const val ACTION_TIPPING_SELECTED_CUSTOM_TIP = "SelectedCustomTip"
private const val ACTION_TIPPING_CLEARED_CUSTOM_TIP = "ClearedCustomTip"
private const val ACTION_TIPPING_TIPPING_AMOUNT_ERROR = "TippingAmountError"
private const val ACTION_TIPPING_PAY_WITH_ERROR = "PayWithError"
private const val ACTION_TIPPING_CHANGED_CUSTOM_TIP_STYLE = "ChangedCustomTipStyle"
private const val ACTION_FC_COMPLETED_DETACHED_FROM_READER = "FcCompletedDetachedFromReader"

private const val ACTION_AMOUNT_BELOW_MINIMUM = "AmountBelowMinimum"
private const val ACTION_AMOUNT_ABOVE_MAXIMUM = "AmountAboveMaximum"
private const val ACTION_ABORTED_PAYMENT = "AbortedPayment"
private const val ACTION_TRANSACTION_RECOVERY_RESULT = "TransactionRecoveryResult"
private const val ACTION_TRANSACTION_ABORT_RESULT = "TransactionAbortResult"
private const val ACTION_SELECTED_INAPP_TIPPING = "SelectedInAppTipping"

/**
 * These are the JSON keys of the event payloads. Several error keys share the same string "error",
 * and each event sets at most one of them.
 */
private const val KEY_PAYMENT_METHOD = "entryMode"
private const val KEY_PAYMENT_AMOUNT = "amount"
private const val KEY_PAYMENT_TOTAL_AMOUNT = "totalAmount"
private const val KEY_PAYMENT_REFERENCE = "reference"
private const val KEY_ERROR = "error"
private const val KEY_PAYMENT_REMOTE_ID = "paymentUuid"
private const val KEY_PAYMENT_LOCAL_ID = "paymentSessionId"
private const val KEY_INSTALLMENTS = "installments"
private const val KEY_SDK_VERSION = "sdkVersionV2"
private const val KEY_READER_IDENTIFIER = "readerType"
private const val KEY_READER_SERIAL_NUMBER = "serialNumber"
private const val KEY_READER_SOFTWARE_VERSION = "readerVersion"
private const val KEY_CLIENT_SESSION_ID = "sessionId"
private const val KEY_TIPPING_ERROR = "tippingError"
private const val KEY_SELECTED_TIPPING_OPTION = "selectedTippingOption"
private const val KEY_TIPPING_AMOUNT = "tippingAmount"
private const val KEY_TIPPING_COMPLETED_STATUS = "tippingStatus"
private const val KEY_TIPPING_OPTION_NUMBER = "tippingOptionNumber"
private const val KEY_TIPPING_STYLE = "tippingStyle"
private const val KEY_TIPPING_SCREEN = "tippingScreen"
private const val KEY_TIPPING_TYPE = "tippingType"

private const val KEY_TIPPING_METHOD = "tippingMethod"

private const val KEY_TIPPING_GRATUITY_AMOUNT = "tippingAmount"
private const val KEY_TIPPING_PRESET = "tippingPreset"

private const val KEY_INSTALLMENTS_ACCOUNT_TYPE = "type"
private const val KEY_CAN_BYPASS = "canBypass"
private const val KEY_CVM = "cvm"
private const val KEY_FAILURE_REASON = "reason"
private const val KEY_TRANSACTION_STATUS = "transactionStatus"
private const val KEY_ABORT_STATUS = "abortStatus"
private const val KEY_RECOVERY_STATUS = "recoveryStatus"
private const val KEY_READER_CONNECTION_TYPE = "readerConnectionType"

/**
 * These are the entryMode values written for each card entry mode. The tipping selection values
 * and the card type strings follow.
 */
private const val ENTRY_MODE_EMV = "EMV"
private const val ENTRY_MODE_MAGSTRIPE = "MAGSTRIPE"
private const val ENTRY_MODE_CONTACTLESS = "CONTACTLESS_EMV"
private const val SUBDOMAIN_READER_GRATUITY = "ReaderGratuity"
private const val TIPPING_SELECTION_NO_TIP = "no_tip"
private const val TIPPING_SELECTION_CUSTOM_TIP = "custom_tip"

private const val KEY_UPDATE_ERROR = "error"

private const val KEY_GRATUITY_ERROR = "error"

private const val PAGE_GRATUITY = "Gratuity"

private const val SUBDOMAIN = "Card"

private const val CARD_TYPE_DEBIT = "debit"
private const val CARD_TYPE_CREDIT = "credit"
private const val CARD_TYPE_ANY = "any"

/**
 * There are six preset keys, from "preset_1" to "preset_6". They are internal, so other files in
 * the module can use them.
 */
internal val KEYS_TIPPING_PERCENT_PRESET = arrayOf(
    "preset_1",
    "preset_2",
    "preset_3",
    "preset_4",
    "preset_5",
    "preset_6"
)

/**
 * Each update error maps to a fixed string. The when has no else branch, so a new
 * UpdateReaderError case will not compile until it gets a string here.
 */
private fun UpdateReaderError.toDescription() = when (this) {
    UpdateReaderError.EmptyDescriptor -> "EmptyDescriptor"
    UpdateReaderError.EmptyResponse -> "EmptyResponse"
    UpdateReaderError.BackendError -> "BackendError"
    UpdateReaderError.EmptyContext -> "EmptyContext"
    UpdateReaderError.EmptyPayload -> "EmptyPayload"
    UpdateReaderError.EmptyCommands -> "EmptyCommands"
    UpdateReaderError.UnsupportedConversation -> "UnsupportedConversation"
    UpdateReaderError.NetworkError -> "NetworkError"
    UpdateReaderError.AuthRequired -> "AuthRequired"
}

/**
 * The installment account type is written as "debit", "credit" or "any".
 */
private fun CardType.toDescription() = when (this) {
    CardType.Debit -> CARD_TYPE_DEBIT
    CardType.Credit -> CARD_TYPE_CREDIT
    CardType.Any -> CARD_TYPE_ANY
}

/**
 * For example, Chip is sent as "EMV" and Contactless as "CONTACTLESS_EMV". The function is
 * internal, so it can be used outside this file.
 */
internal fun CardEntryMode.toEntryDescription() = when (this) {
    CardEntryMode.Chip -> ENTRY_MODE_EMV
    CardEntryMode.Magstripe -> ENTRY_MODE_MAGSTRIPE
    CardEntryMode.Contactless -> ENTRY_MODE_CONTACTLESS
}

/**
 * Only the kind of gratuity error is sent, "TooLow" or "TooHigh", not any value it holds.
 */
internal fun GratuityValueError.toErrorDescription() = when (this) {
    is GratuityValueError.TooLow -> "TooLow"
    is GratuityValueError.TooHigh -> "TooHigh"
}

/**
 * This gives the "reason" value for Failed states and covers the offline failure reasons too. The
 * strings do not always match the class names: InstallmentsTimeout becomes "InstalmentsTimeout"
 * and OfflineDeviceNotSupport becomes "DeviceNotSupportOffline". Renaming a class therefore does
 * not change what is sent. There is no else branch, so each new reason needs a string here before
 * the code compiles.
 */
fun TransactionFailureReason.toReasonDescription() = when (this) {
    is TransactionFailureReason.InvalidArguments -> "InvalidArguments"
    is TransactionFailureReason.ReaderDisconnected -> "ReaderDisconnected"
    is TransactionFailureReason.CantFetchDescriptors -> "CantFetchDescriptors"
    is TransactionFailureReason.EmptyCardEvent -> "EmptyCardEvent"
    is TransactionFailureReason.NoCaptureGratuityCommand -> "NoCaptureGratuityCommand"
    is TransactionFailureReason.NoInitGratuityV3Command -> "NoInitGratuityV3Command"
    is TransactionFailureReason.GratuityTimeout -> "GratuityTimeout"
    is TransactionFailureReason.GratuityCanceledByReader -> "GratuityCanceledByReader"
    is TransactionFailureReason.NoInitTransactionCommand -> "NoInitTransactionCommand"
    is TransactionFailureReason.InitializationFailed -> "InitializationFailed"
    is TransactionFailureReason.PinEntranceCanceled -> "PinEntranceCanceled"
    is TransactionFailureReason.EmptyResponse -> "EmptyResponse"
    is TransactionFailureReason.BackendError -> "BackendError"
    is TransactionFailureReason.CanceledByBackend -> "CanceledByBackend"
    is TransactionFailureReason.EmptyContext -> "EmptyContext"
    is TransactionFailureReason.EmptyPayload -> "EmptyPayload"
    is TransactionFailureReason.UnsupportedConversation -> "UnsupportedConversation"
    is TransactionFailureReason.NetworkError -> "NetworkError"
    is TransactionFailureReason.CanceledByUser -> "CanceledByUser"
    is TransactionFailureReason.CanceledByReader -> "CanceledByReader"
    is TransactionFailureReason.SignatureTimeout -> "SignatureTimeout"
    is TransactionFailureReason.SignatureCanceled -> "SignatureCanceled"
    is TransactionFailureReason.AboveMaximum -> "AboveMaximum"
    is TransactionFailureReason.BelowMinimum -> "BelowMinimum"
    is TransactionFailureReason.RequireBankVerification -> "RequireBankVerification"
    is TransactionFailureReason.EmptyConfiguration -> "EmptyConfiguration"
    is TransactionFailureReason.EmptyMinimumAmount -> "EmptyMinimumAmount"
    is TransactionFailureReason.PaymentMethodNotSupported -> "PaymentMethodNotSupported"
    is TransactionFailureReason.CurrencyNotSupported -> "CurrencyNotSupported"
    is TransactionFailureReason.InvalidSwipeData -> "InvalidSwipeData"
    is TransactionFailureReason.AuthRequired -> "AuthRequired"
    is TransactionFailureReason.GratuityError -> "GratuityError"
    is TransactionFailureReason.OutdatedSoftware -> "OutdatedSoftware"
    is TransactionFailureReason.InstallmentsTimeout -> "InstalmentsTimeout"
    is OfflineTransactionFailureReason.OfflineFeatureNotEnabled -> "OfflineFeatureNotEnabled"
    is OfflineTransactionFailureReason.OfflineFeatureNotAvailable -> "OfflineFeatureNotAvailable"
    is OfflineTransactionFailureReason.OfflineMaxTimeExceeded -> "OfflineMaxTimeExceeded"
    is OfflineTransactionFailureReason.OfflineStorageLimitReached -> "OfflineStorageLimitReached"
    is OfflineTransactionFailureReason.OfflineAmountLimitReached -> "OfflineAmountLimitReached"
    is OfflineTransactionFailureReason.OfflineAmountTooHigh -> "OfflineAmountTooHigh"
    is OfflineTransactionFailureReason.OfflineAmountTooLow -> "OfflineAmountTooLow"
    is OfflineTransactionFailureReason.OfflineReaderNotSupport -> "OfflineReaderNotSupport"
    is OfflineTransactionFailureReason.OfflineDeviceNotSupport -> "DeviceNotSupportOffline"
    is OfflineTransactionFailureReason.OfflineReaderSoftwareOutOfDate -> "OfflineReaderSoftwareOutOfDate"
    is OfflineTransactionFailureReason.OfflineTechnicalError -> "OfflineTechnicalError"
    is OfflineTransactionFailureReason.OfflineReaderResponseInvalid -> "OfflineReaderResponseInvalid"
    is OfflineTransactionFailureReason.OfflineCemCheckFailed -> "OfflineCemCheckFailed"
    is OfflineTransactionFailureReason.OfflineTvrCheckFailed -> "OfflineTvrCheckFailed"
    is OfflineTransactionFailureReason.OfflineTsiCheckFailed -> "OfflineTsiCheckFailed"
    is OfflineTransactionFailureReason.OfflineAedCheckFailed -> "OfflineAedCheckFailed"
    is OfflineTransactionFailureReason.OfflineAidCheckFailed -> "OfflineAidCheckFailed"
    is OfflineTransactionFailureReason.OfflineCanceledByReader -> "OfflineCanceledByReader"
}

/**
 * Reports the steps of a payment as the user sees them: each state a transaction enters that has a
 * screen of its own, the payment's end, and the events outside the state flow. Events run on
 * [eventsLoop]; the merchant's user config is followed to tell which merchant's payment it is.
 */
internal class TransactionAnalyticsReporterImpl(
    private val analytics: Analytics,
    userConfigState: State<UserConfig?>,
    private val eventsLoop: EventsLoop,
) : TransactionAnalyticsReporter {

    /**
     * The observer writes this field and the blocks posted by send read it. It stays null until
     * the first config arrives, and until then events carry no organizationUuid.
     */
    @Volatile
    private var userConfig: UserConfig? = null

    init {
        // The observer is registered with eventsLoop. It only keeps the latest value and sends
        // nothing itself.
        userConfigState.addObserver(StateObserver { userConfig = it }, eventsLoop)
    }

    /**
     * A state maps to one action and a page. Some states add their own fields through the extra
     * block of dispatch. States with no branch send nothing.
     */
    override fun report(old: Transaction.State, new: Transaction.State) {
        // Only a change of step is reported, not a new state of the same kind.
        if (old::class == new::class) return
        // Reader fields come from the new state. When readerInfoOrNull returns null, the payload
        // has no readerType, serialNumber or readerVersion.
        val readerInfo = new.readerInfoOrNull()
        when (new) {
            is Transaction.State.ReaderUpdating -> dispatch(PAGE_READER, ACTION_VIEWED_READER_UPDATING, new.info, readerInfo)
            is Transaction.State.ReaderRebooting -> dispatch(PAGE_READER, ACTION_VIEWED_READER_REBOOTING, new.info, readerInfo)
            is Transaction.State.UpdateFailed -> dispatch(PAGE_READER, ACTION_VIEWED_UPDATE_FAILED, new.info, readerInfo) {
                // The update error is written under "error" as a fixed string from
                // UpdateReaderError.toDescription.
                put(KEY_UPDATE_ERROR, new.error.toDescription())
            }
            is Transaction.State.NoReaderAvailable -> dispatch(PAGE_READER, ACTION_VIEWED_CONNECT_READER, new.info, readerInfo)
            is Transaction.State.WaitingReaderConnected -> dispatch(PAGE_READER, ACTION_VIEWED_CONNECTING_TO_READER, new.info, readerInfo)
            is Transaction.State.WaitingReaderTurnedOn -> dispatch(PAGE_READER, ACTION_VIEWED_POWER_ON_READER, new.info, readerInfo)
            is Transaction.State.BluetoothDisabled -> dispatch(PAGE_READER, ACTION_VIEWED_BLUETOOTH_DISABLED, new.info, readerInfo)
            is Transaction.State.WakingUpReader -> dispatch(PAGE_READER, ACTION_STARTED_WAKING_UP_READER, new.info, readerInfo)
            is Transaction.State.Preparing -> dispatch(PAGE_CARD, ACTION_VIEWED_PAYMENT_STARTING, new.info, readerInfo)
            is Transaction.State.Initializing -> dispatch(PAGE_CARD, ACTION_VIEWED_INITIALIZING_PAYMENT, new.info, readerInfo)
            is Transaction.State.WaitingForGratuity -> dispatch(PAGE_GRATUITY, ACTION_VIEWED_REQUEST_GRATUITY, new.info, readerInfo)
            is Transaction.State.WrongGratuityValue -> dispatch(PAGE_GRATUITY, ACTION_VIEWED_GRATUITY_ERROR, new.info, readerInfo) {
                put(KEY_GRATUITY_ERROR, new.error.toErrorDescription())
            }
            is Transaction.State.SelectInstallment -> dispatch(PAGE_CARD, ACTION_VIEWED_INSTALLMENTS, new.info, readerInfo)
            is Transaction.State.SelectingInstallment -> dispatch(PAGE_CARD, ACTION_CLICKED_INSTALLMENTS, new.info, readerInfo) {
                // The number of installments the user chose and their account type are both sent.
                // For example, 3 installments on a credit card give installments 3 and type
                // "credit".
                put(KEY_INSTALLMENTS, new.option.installments)
                put(KEY_INSTALLMENTS_ACCOUNT_TYPE, new.option.cardType.toDescription())
            }
            is Transaction.State.PresentCard -> dispatch(PAGE_CARD, ACTION_VIEWED_PRESENT_CARD, new.info, readerInfo)
            is Transaction.State.CardPresented -> dispatch(PAGE_CARD, ACTION_PRESENTED_CARD, new.info, readerInfo) {
                put(KEY_PAYMENT_METHOD, new.cardEntryMode.toEntryDescription())
            }
            is Transaction.State.PinEntrance -> if (old !is Transaction.State.WrongPinEntered) {
                dispatch(PAGE_CARD, ACTION_VIEWED_PIN_ENTRY, new.info, readerInfo) { put(KEY_CAN_BYPASS, new.canSkipPin) }
            }
            is Transaction.State.Authorizing -> dispatch(PAGE_CARD, ACTION_VIEWED_AUTHORIZING, new.info, readerInfo) {
                put(KEY_PAYMENT_METHOD, new.cardEntryMode.toEntryDescription())
                // The CVM is sent as the name of the CVM held in the state's info.
                put(KEY_CVM, new.info.cvm.name)
            }
            is Transaction.State.RequireSignature -> dispatch(PAGE_CARD, ACTION_VIEWED_SIGNATURE, new.info, readerInfo)
            is Transaction.State.UploadingSignature -> dispatch(PAGE_CARD, ACTION_STARTED_UPLOADING_SIGNATURE, new.info, readerInfo)
            is Transaction.State.RemoveCard -> dispatch(PAGE_CARD, ACTION_VIEWED_REMOVE_CARD, new.info, readerInfo)
            is Transaction.State.Approved -> dispatch(PAGE_BACKGROUND, ACTION_COMPLETED_AUTHORIZING, new.info, readerInfo) {
                // putOpt leaves paymentUuid out while the backend UUID is null.
                putOpt(KEY_PAYMENT_REMOTE_ID, new.payload.cardPaymentUUID)
            }
            is Transaction.State.Completed -> dispatch(PAGE_BACKGROUND, ACTION_FINALIZED_PAYMENT, new.info, readerInfo) {
                putOpt(KEY_PAYMENT_REMOTE_ID, new.payload.cardPaymentUUID)
                put(KEY_PAYMENT_METHOD, new.cardEntryMode.toEntryDescription())
            }
            is Transaction.State.Failed -> {
                // Only three reasons get their own action, and all others count as an aborted
                // payment. The reason string is always added. For example, BelowMinimum sends
                // "AmountBelowMinimum" with reason "BelowMinimum", and NetworkError sends
                // "AbortedPayment" with reason "NetworkError".
                val action = when (new.reason) {
                    is TransactionFailureReason.CanceledByUser -> ACTION_CANCELLED_BY_USER
                    is TransactionFailureReason.BelowMinimum -> ACTION_AMOUNT_BELOW_MINIMUM
                    is TransactionFailureReason.AboveMaximum -> ACTION_AMOUNT_ABOVE_MAXIMUM
                    else -> ACTION_ABORTED_PAYMENT
                }
                dispatch(PAGE_BACKGROUND, action, new.info, readerInfo) { put(KEY_FAILURE_REASON, new.reason.toReasonDescription()) }
            }
            else -> {}
        }
    }

    override fun report(event: TransactionAnalyticsReporter.Event) {
        // FcCompletedDetachedFromReader goes through dispatch with no reader info. The recovery
        // and abort results go straight to send, so they carry only their session and status
        // fields, with no purchase data. Both tipping events use the "ReaderGratuity" subdomain
        // instead of "Card".
        when (event) {
            is TransactionAnalyticsReporter.Event.FcCompletedDetachedFromReader ->
                dispatch(PAGE_BACKGROUND, ACTION_FC_COMPLETED_DETACHED_FROM_READER, event.info, null)
            is TransactionAnalyticsReporter.Event.RecoverTransactionResult -> send(PAGE_BACKGROUND, ACTION_TRANSACTION_RECOVERY_RESULT, JSONObject()
                .put(KEY_CLIENT_SESSION_ID, event.clientSessionId)
                .put(KEY_RECOVERY_STATUS, event.recoveryStatus)
                .putOpt(KEY_TRANSACTION_STATUS, event.transactionStatus))
            is TransactionAnalyticsReporter.Event.AbortTransactionResult -> send(PAGE_BACKGROUND, ACTION_TRANSACTION_ABORT_RESULT, JSONObject()
                .put(KEY_CLIENT_SESSION_ID, event.clientSessionId)
                .put(KEY_ABORT_STATUS, event.abortStatus))
            is TransactionAnalyticsReporter.Event.TippingInProgressEvent -> {
                val tipping = event.tippingEvent
                // Each known tipping event gets its own action, and any other TippingEvent is sent
                // as "Unknown".
                val action = when (tipping) {
                    is TippingEvent.GoBackClicked -> ACTION_TIPPING_CLICKED_GO_BACK
                    is TippingEvent.AddTipClicked -> ACTION_TIPPING_SELECTED_ADD_TIP
                    is TippingEvent.CustomTipClicked -> ACTION_TIPPING_SELECTED_CUSTOM_TIP
                    is TippingEvent.TipCleared -> ACTION_TIPPING_CLEARED_CUSTOM_TIP
                    is TippingEvent.AmountError -> ACTION_TIPPING_TIPPING_AMOUNT_ERROR
                    is TippingEvent.PayWithError -> ACTION_TIPPING_PAY_WITH_ERROR
                    is TippingEvent.ExtraAmountStyleChanged -> ACTION_TIPPING_CHANGED_CUSTOM_TIP_STYLE
                    else -> ACTION_TIPPING_UNKNOWN
                }
                dispatch(PAGE_GRATUITY, action, event.purchaseInfo, event.readerInfo, SUBDOMAIN_READER_GRATUITY) {
                    // tippingType is the toString of the event, so what is sent depends on how
                    // each TippingEvent prints itself.
                    put(KEY_TIPPING_TYPE, tipping.toString())
                }
            }
            is TransactionAnalyticsReporter.Event.TippingCompletedTrackEvent -> {
                val completed = event.tippingCompletedEvent
                dispatch(PAGE_GRATUITY, ACTION_TIPPING_COMPLETED, event.purchaseInfo, event.readerInfo, SUBDOMAIN_READER_GRATUITY) {
                    // The gratuity status is sent by name. Method, screen, style and option number
                    // are sent through toString, so these values follow how their types print.
                    put(KEY_TIPPING_COMPLETED_STATUS, event.gratuityStatus.name)
                    // The amount is put as it stands, without conversion.
                    put(KEY_TIPPING_AMOUNT, completed.amount)
                    put(KEY_TIPPING_METHOD, completed.method.toString())
                    put(KEY_TIPPING_SCREEN, completed.screen.toString())
                    put(KEY_TIPPING_STYLE, completed.style.toString())
                    put(KEY_TIPPING_OPTION_NUMBER, completed.optionNumber.toString())
                }
            }
        }
    }

    /**
     * Builds the common payload on the caller's thread and then hands it to send. The base fields
     * go in first, then the reader fields, then extra. Because put replaces an existing key, a key
     * set in extra overrides a base field of the same name.
     */
    private fun dispatch(
        page: String,
        action: String,
        info: PurchaseInfo,
        readerInfo: SelectedReaderInfo?,
        subdomain: String = SUBDOMAIN,
        extra: JSONObject.() -> Unit = {},
    ) {
        // The local payment id is sent as a string. The reference id is left out when null.
        // totalAmount is added only when info is a TransactionInfo, and it takes that object's
        // amount.
        val payload = JSONObject()
            .put(KEY_PAYMENT_LOCAL_ID, info.id.toString())
            .put(KEY_PAYMENT_AMOUNT, info.amount)
            .putOpt(KEY_PAYMENT_REFERENCE, info.reference.id)
        (info as? TransactionInfo)?.let { payload.put(KEY_PAYMENT_TOTAL_AMOUNT, it.amount) }
        readerInfo?.let {
            // The reader type comes from the model's identifier for the reader's capabilities, and
            // the serial and software version come from the same SelectedReaderInfo.
            payload.put(KEY_READER_IDENTIFIER, it.model.identifier(it.capabilities))
                .put(KEY_READER_SERIAL_NUMBER, it.serial)
                .put(KEY_READER_SOFTWARE_VERSION, it.software.softwareVersionName)
        }
        // extra runs here, before posting, so it reads the state object as it is at the time of
        // the report.
        payload.extra()
        send(page, action, payload, subdomain)
    }

    /**
     * This is the shared last step for every event. The payload is finished and sent later on
     * eventsLoop, so the JSONObject passed in is still changed after this method returns.
     */
    private fun send(page: String, action: String, payload: JSONObject, subdomain: String = SUBDOMAIN) {
        eventsLoop.post {
            // Every event gets this fixed SDK version string under "sdkVersionV2", added on the
            // loop just before sending.
            payload.put(KEY_SDK_VERSION, "2.38.2")
            // The organization is read when the posted block runs, not when the event was
            // reported. It is left out when the config, its userInfo or the UUID is null.
            userConfig?.userInfo?.let { payload.putOpt("organizationUuid", it.organizationUUID) }
            // Events are sent with the domain first, then the subdomain, page and action.
            // Subdomain is "Card" unless a tipping event passed "ReaderGratuity".
            analytics.dispatch(Gdp.Event(DOMAIN, subdomain, page, action, payload))
        }
    }
}

