/*
 * Defines the analytics events of the card reader screens as one sealed type. This lets report
 * take any event and lets the implementation cover every case; create wraps an Analytics instance.
 */
package com.torlatro.sdk.feature.cardreader.sdk.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData

/**
 * Reports what the user does on the card reader feature's screens.
 */
internal interface InternalAnalyticsReporter {
    fun report(event: Event)

    /**
     * Objects are events that carry no data. Classes carry the reader state, transaction,
     * direct-pair data or reader model that the event concerns.
     */
    sealed class Event {
        object ClickedBuyReader : Event()
        object ClickedBuyReaderInHelpView : Event()
        object ClickedContactSupport : Event()
        class ViewedReaderList(val states: List<CardReaderState>) : Event()
        class ViewedReaderDetails(val state: CardReaderState) : Event()
        class ViewedForgetPopup(val state: CardReaderState) : Event()
        class ClickedForgetReader(val state: CardReaderState) : Event()
        class ErasedSignature(val info: TransactionInfo, val readerInfo: SelectedReaderInfo) : Event()
        class ClickedCancelPaymentInPinEntrance(val info: TransactionInfo) : Event()
        // The constructor argument is exposed under a different property name, directPairData.
        class ViewedDirectPairPoweredOff(directPair: DirectPairData) : Event() {
            val directPairData = directPair
        }
        class ViewedReaderAlreadyConnected(val directPairData: DirectPairData) : Event()
        class ClickedConnectNewReader(val directPairData: DirectPairData) : Event()
        class ClickedKeepCurrentReader(val directPairData: DirectPairData) : Event()
        // isTippingOn holds the value passed as isTippingEnabled.
        class ViewedTippingSettings(isTippingEnabled: Boolean, val readerModel: ReaderModel) : Event() {
            val isTippingOn = isTippingEnabled
        }
        class ClickedTippingSettingsReadMore(tippingEnabled: Boolean, val readerModel: ReaderModel) : Event() {
            val isTippingOn = tippingEnabled
        }
        // isRefundTippingOn holds the value passed as isEnabled.
        class ActivateRefundTippingToggled(isEnabled: Boolean, val readerModel: ReaderModel) : Event() {
            val isRefundTippingOn = isEnabled
        }
        class ViewedCustomTipScreen(val readerModel: ReaderModel) : Event()
        // readerModel holds the value passed as targetReader.
        class ViewedPredefinedTipScreen(targetReader: ReaderModel) : Event() {
            val readerModel = targetReader
        }
        // The arguments are renamed: optionIndex becomes optionNumber, error becomes errorType,
        // and totalOption becomes value, which may be null.
        class FailedEditTipValidation(optionIndex: Int, error: String, totalOption: Int?, val readerModel: ReaderModel) : Event() {
            val optionNumber = optionIndex
            val errorType = error
            val value = totalOption
        }
        class ClickedEditTipOptions(targetReader: ReaderModel) : Event() {
            val readerModel = targetReader
        }
        class ClickedSelectedStyle(val style: String, val readerModel: ReaderModel) : Event()
    }

    companion object {
        fun create(analytics: Analytics): InternalAnalyticsReporter = InternalAnalyticsReporterImpl(analytics)
    }
}
