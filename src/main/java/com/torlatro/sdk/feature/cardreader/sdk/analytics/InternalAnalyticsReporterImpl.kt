/*
 * Turns card reader SDK events into analytics events and sends them through the injected
 * Analytics. report(Event) routes each event variant to an on... handler, which fills in fixed
 * domain, subdomain, page and action strings and calls one of four report overloads. Each overload
 * builds a JSONObject payload that starts with the SDK version key, adds only the optional fields
 * that are non-null, and dispatches a Gdp.Event. The JSONObject extension helpers and the
 * description mappers turn reader, purchase and state data into payload fields. Nothing is stored
 * between calls.
 */
package com.torlatro.sdk.feature.cardreader.sdk.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.PurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter.Event
import org.json.JSONException
import org.json.JSONObject

internal class InternalAnalyticsReporterImpl(val analytics: Analytics) : InternalAnalyticsReporter {

    /**
     * This when is an expression body, so it must be exhaustive and each new Event variant needs a
     * branch here. Variants that carry data are matched with is and unpacked; the two singleton
     * variants are matched by equality.
     */
    override fun report(event: Event): Unit = when (event) {

        is Event.ClickedBuyReader -> onClickedBuyReader()
        is Event.ViewedReaderList -> onViewedReaderList(event.states)
        is Event.ViewedReaderDetails -> onViewedReaderDetails(event.state)
        is Event.ViewedForgetPopup -> onViewedForgetPopup(event.state)
        is Event.ClickedForgetReader -> onClickedForgetReader(event.state)
        is Event.ErasedSignature -> onClickedEraseSignature(event.info, event.readerInfo)
        Event.ClickedBuyReaderInHelpView -> onClickedBuyReaderInHelpView()
        Event.ClickedContactSupport -> onClickedContactSupport()

        is Event.ClickedCancelPaymentInPinEntrance -> onClickedCancelPaymentInPinEntrance(event.info)

        is Event.ViewedDirectPairPoweredOff -> onViewedDirectPairPoweredOff(event.directPairData)
        is Event.ViewedReaderAlreadyConnected -> onViewedReaderAlreadyConnected(event.directPairData)
        is Event.ClickedConnectNewReader -> onClickedConnectNewReader(event.directPairData)
        is Event.ClickedKeepCurrentReader -> onClickedKeepCurrentReader(event.directPairData)

        is Event.ViewedTippingSettings -> onViewedTippingSettings(event.isTippingOn, event.readerModel)
        is Event.ClickedTippingSettingsReadMore -> onClickedTippingSettingsReadMore(event.isTippingOn, event.readerModel)
        is Event.ActivateRefundTippingToggled -> onActivateRefundTippingToggled(event.isRefundTippingOn, event.readerModel)
        is Event.ViewedCustomTipScreen -> onViewedCustomTipScreen(event.readerModel)
        is Event.ViewedPredefinedTipScreen -> onViewedPredefinedTipScreen(event.readerModel)
        is Event.FailedEditTipValidation -> onFailedEditTipValidation(event.optionNumber, event.errorType, event.value, event.readerModel)
        is Event.ClickedEditTipOptions -> onClickedEditTipOptions(event.readerModel)
        is Event.ClickedSelectedStyle -> onClickedSelectedStyle(event.style, event.readerModel)
    }

    /**
     * General reader overload, with domain defaulting to "CardReader". Calls that name readerCount
     * or directPairData can only resolve to this overload. If both state and directPairData are
     * given, the directPairData block runs second, and its readerType replaces the one derived
     * from state because JSONObject.put overwrites an existing key.
     */
    fun report(
        domain: String = "CardReader",
        subdomain: String,
        page: String,
        action: String,
        state: CardReaderState? = null,
        readerCount: Int? = null,
        directPairData: DirectPairData? = null
    ) {
        val json = JSONObject().apply {
            put("sdkVersionV2", "2.38.2")
            state?.let {
                // The reader type is derived from the model together with its capabilities, not
                // from the model alone.
                put("readerType", it.info.model.identifier(it.info.capabilities))
                put("serialNumber", it.info.serial)
                put("connectionState", it.toConnectionStateDescription())
            }
            // A count of 0 is still written, because only null is skipped.
            readerCount?.let {
                put("readersCount", it)
            }

            directPairData?.let {
                put("directPairType", it.type.name)
                put("readerType", it.model.identifierInDirectPair())
            }
        }

        analytics.dispatch(Gdp.Event(domain, subdomain, page, action, json))
    }

    /**
     * Tipping overload, whose defaults point at the Settings/Tipping/TippingSettings page. Every
     * tipping handler except onFailedEditTipValidation lands here, because readerType is named
     * only here and in the validation overload, and that one also requires optionNumber and
     * errorType.
     */
    fun report(
        domain: String = "Settings",
        subdomain: String = "Tipping",
        page: String = "TippingSettings",
        action: String,
        state: CardReaderState? = null,
        isTippingOn: Boolean? = null,
        tippingType: String? = null,
        tippingStyle: String? = null,
        readerType: String? = null,
        isRefundTippingOn: Boolean? = null

    ) {
        val json = JSONObject().apply {
            put("sdkVersionV2", "2.38.2")
            state?.let {
                put("readerType", it.info.model.identifier(it.info.capabilities))
                put("serialNumber", it.info.serial)
                put("connectionState", it.toConnectionStateDescription())
            }

            isTippingOn?.let { put("isTippingOn", it) }
            isRefundTippingOn?.let { put("isRefundTippingOn", it) }
            tippingType?.let { put("type", it) }
            tippingStyle?.let { put("style", it) }
            // This is written last, so an explicit readerType replaces the state-derived one from
            // the block above. The tipping handlers pass the direct-pair identifier here, not the
            // capabilities-based one.
            readerType?.let { put("readerType", it) }
        }
        analytics.dispatch(Gdp.Event(domain, subdomain, page, action, json))
    }

    /**
     * Payment overload. domain and transactionInfo have no defaults, so every payment call must
     * supply both. Purchase fields are always written; reader fields are written only when
     * cardReaderInfo is given.
     */
    fun report(
        domain: String,
        subdomain: String,
        page: String,
        action: String,
        transactionInfo: TransactionInfo,
        cardReaderInfo: SelectedReaderInfo? = null,
        entryMode: CardEntryMode? = null,
        reason: String? = null
    ) {
        val json = JSONObject().apply {
            put("sdkVersionV2", "2.38.2")
            putPurchaseInfo(transactionInfo)
            cardReaderInfo?.let { putCardReaderInfo(cardReaderInfo) }
            // The entry mode is turned into a reporting label; for example, Chip becomes "EMV".
            entryMode?.let { put("entryMode", entryMode.toEntryDescription()) }
            reason?.let { put("reason", reason) }
        }

        analytics.dispatch(Gdp.Event(domain, subdomain, page, action, json))
    }

    /**
     * Validation overload, chosen only by calls that pass optionNumber and errorType; value is
     * left out of the payload when it is null.
     */
    fun report(
        domain: String = "Settings",
        subdomain: String = "Tipping",
        page: String,
        action: String,
        optionNumber: Int,
        errorType: String,
        value: Int? = null,
        readerType: String? = null


    ) {

        val json = JSONObject().apply {
            put("sdkVersionV2", "2.38.2")
            put("optionNumber", optionNumber)
            put("errorType", errorType)
            value?.let { put("value", it) }
            readerType?.let { put("readerType", it) }
        }

        analytics.dispatch(Gdp.Event(domain, subdomain, page, action, json))
    }



    /**
     * Relies on the tipping overload defaults, so it is reported on the TippingSettings page with
     * isRefundTippingOn set and isTippingOn absent.
     */
    fun onActivateRefundTippingToggled(isRefundTippingOn: Boolean, readerModel: ReaderModel) = report(
        action = "RefundTippingActivated",
        readerType = readerModel.identifierInDirectPair(),
        isRefundTippingOn = isRefundTippingOn
    )


    fun onClickedBuyReader() = report(
        subdomain = "Pairing",
        page = "Wizard",
        action = "ClickedBuyReader",
    )

    fun onClickedBuyReaderInHelpView() = report(
        subdomain = "Pairing",
        page = "HelpView",
        action = "ClickedBuyReader",
    )

    /**
     * A PIN cancellation sends reason "PinCancelledInApp" and no reader info, so the payload holds
     * only the version, the purchase fields and the reason.
     */
    fun onClickedCancelPaymentInPinEntrance(info: TransactionInfo) = report(
        domain = "Payments",
        subdomain = "Card",
        page = "Background",
        action = "CancelledByUser",
        transactionInfo = info,
        reason = "PinCancelledInApp"
    )

    fun onClickedConnectNewReader(directPairData: DirectPairData) = report(
        subdomain = "Pairing",
        page = "DirectPair",
        action = "ClickedConnectNewReader",
        directPairData = directPairData
    )

    fun onClickedContactSupport() = report(
        subdomain = "Pairing",
        page = "HelpView",
        action = "ClickedContactSupport",
    )

    fun onClickedEditTipOptions(readerModel: ReaderModel) = report(
        page = "PredefinedTip",
        action = "ClickedEditTipOptions",
        readerType = readerModel.identifierInDirectPair()
    )

    /**
     * Unlike the PIN cancellation, this includes reader type, software version and serial from
     * readerInfo, but no reason and no entry mode.
     */
    fun onClickedEraseSignature(info: TransactionInfo, readerInfo: SelectedReaderInfo) = report(
        domain = "Payments",
        subdomain = "Card",
        page = "Card",
        action = "ErasedSignature",
        transactionInfo = info,
        cardReaderInfo = readerInfo,

    )

    /**
     * The forget-popup view and click share subdomain and page and differ only in action. Both
     * attach the reader's type, serial and connection state.
     */
    fun onClickedForgetReader(state: CardReaderState) = report(
        subdomain = "Settings",
        page = "ForgetPopup",
        action = "ClickedForgetReader",
        state = state
    )

    fun onClickedKeepCurrentReader(directPairData: DirectPairData) = report(
        subdomain = "Pairing",
        page = "DirectPair",
        action = "ClickedKeepCurrentReader",
        directPairData = directPairData
    )

    fun onClickedSelectedStyle(style: String, readerModel: ReaderModel) = report(
        action = "ClickedSelectedStyle",
        tippingStyle = style,
        readerType = readerModel.identifierInDirectPair()
    )

    fun onClickedTippingSettingsReadMore(isTippingOn: Boolean, readerModel: ReaderModel) = report(
        action = "ClickedReadMore",
        isTippingOn = isTippingOn,
        readerType = readerModel.identifierInDirectPair()
    )

    fun onFailedEditTipValidation(
        optionNumber: Int,
        errorType: String,
        value: Int?,
        readerModel: ReaderModel
    ) = report(
        page = "EditPredefinedTip",
        action = "FailedEditTipValidation",
        optionNumber = optionNumber,
        errorType = errorType,
        value = value,
        readerType = readerModel.identifierInDirectPair()
    )

    /**
     * The custom and predefined tip screens both use action "Viewed", as does the tipping settings
     * view, so only the page tells them apart.
     */
    fun onViewedCustomTipScreen(readerModel: ReaderModel) = report(
        page = "CustomTip",
        action = "Viewed",
        readerType = readerModel.identifierInDirectPair()
    )

    fun onViewedDirectPairPoweredOff(directPairData: DirectPairData) = report(
        subdomain = "Pairing",
        page = "DirectPair",
        action = "ViewedDirectPairReaderPoweredOff",
        directPairData = directPairData
    )

    fun onViewedForgetPopup(state: CardReaderState) = report(
        subdomain = "Settings",
        page = "ForgetPopup",
        action = "ViewedForgetPopup",
        state = state
    )

    fun onViewedPredefinedTipScreen(readerModel: ReaderModel) = report(
        page = "PredefinedTip",
        action = "Viewed",
        readerType = readerModel.identifierInDirectPair()
    )

    fun onViewedReaderAlreadyConnected(directPairData: DirectPairData) = report(
        subdomain = "Pairing",
        page = "DirectPair",
        action = "ViewedReaderAlreadyConnected",
        directPairData = directPairData
    )

    fun onViewedReaderDetails(state: CardReaderState) = report(
        subdomain = "Settings",
        page = "ReaderDetails",
        action = "ViewedReaderDetails",
        state = state
    )

    /**
     * Only the size of the list is sent, with no per-reader details; an empty list gives
     * readersCount 0.
     */
    fun onViewedReaderList(states: List<CardReaderState>) = report(
        subdomain = "Settings",
        page = "ReaderList",
        action = "ViewedReaderList",
        readerCount = states.size
    )

    fun onViewedTippingSettings(isTippingOn: Boolean, readerModel: ReaderModel) = report(
        action = "Viewed",
        isTippingOn = isTippingOn,
        readerType = readerModel.identifierInDirectPair()
    )


    /**
     * Writes three reader fields. readerType here uses the capabilities-based identifier, unlike
     * the direct-pair identifier the tipping handlers send.
     */
    @Throws(JSONException::class)
    fun JSONObject.putCardReaderInfo(info: SelectedReaderInfo) {
        put("readerType", info.model.identifier(info.capabilities))
        put("readerVersion", info.software.softwareVersionName)
        put("serialNumber", info.serial)
    }

    @Throws(JSONException::class)
    fun JSONObject.putPurchaseInfo(info: PurchaseInfo) {
        put("paymentSessionId", info.id)
        // putOpt skips the entry when the reference id is null, while the put calls on either side
        // always write their keys.
        putOpt("reference", info.reference.id)
        put("amount", info.amount)
    }

    /**
     * This when is exhaustive over the three reader states, so a new state subtype needs its own
     * label here.
     */
    fun CardReaderState.toConnectionStateDescription(): String = when (this) {
        is CardReaderState.Disconnected -> "DISCONNECTED"
        is CardReaderState.Sleeping -> "SLEEPING"
        is CardReaderState.Connected -> "CONNECTED"
    }

    /**
     * Maps each entry mode to a fixed uppercase label; contactless is reported as
     * "CONTACTLESS_EMV", which keeps it apart from chip "EMV".
     */
    fun CardEntryMode.toEntryDescription(): String = when (this) {
        CardEntryMode.Chip -> "EMV"
        CardEntryMode.Magstripe -> "MAGSTRIPE"
        CardEntryMode.Contactless -> "CONTACTLESS_EMV"
    }

}
