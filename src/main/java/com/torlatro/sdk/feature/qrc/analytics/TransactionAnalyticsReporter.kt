/*
 * Declares the analytics events of one QRC payment and a companion factory that builds the
 * reporter behind them. The factory turns the payment type into two name prefixes and wraps them
 * in a TransactionAnalyticsConfiguration. It hands that configuration, the transaction id as a
 * string, the app info and the analytics sink to TransactionAnalyticsReporterImpl. Klarna is
 * refused with an IllegalArgumentException, so only PayPal and Venmo payments get a reporter.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.meta.AppInfo
import java.util.UUID

private const val DOMAIN = "APM"

private const val KEY_SDK_VERSION = "sdkVersionV2"
private const val KEY_PAYMENT_SESSION = "paymentSessionId"
private const val KEY_TYPE = "type"
private const val KEY_WEBSOCKET_ERROR_TYPE = "webSocketErrorType"

private const val ACTION_FAILED_QR_CODE_GENERATION = "ViewedQRCodeGenerationFailure"
private const val ACTION_SCANNED_QR_CODE = "ViewedQRCodeScanned"
private const val ACTION_VIEWED_QR_CODE = "ViewedQRCode"
private const val ACTION_CANCELLED_BY_BUYER = "ViewedCancelledByBuyer"
private const val ACTION_CANCELLED_BY_MERCHANT = "ViewedCancelledByMerchant"
private const val ACTION_FINALIZED_PAYMENT = "ViewedPaymentInfo"
private const val ACTION_CONFIRMED_PAYMENT = "ViewedPaymentConfirmed"
private const val ACTION_INIT_TX = "ViewedInitializingTransaction"
private const val ACTION_COMPLETED_WEBSOCKET = "ViewedPaymentAckStarted"
private const val ACTION_NETWORK_ERROR = "ViewedNetworkError"
private const val ACTION_WEBSOCKET_TIMEOUT = "ViewedWebsocketTimeout"
private const val ACTION_AMOUNT_BELOW_MINIMUM = "AmountBelowMinimum"
private const val ACTION_AMOUNT_ABOVE_MAXIMUM = "AmountAboveMaximum"
private const val ACTION_VIEWED_INFO_SCREEN = "ViewedInfoScreen"
private const val ACTION_CLOSED_INFO_SCREEN = "ClosedInfoScreen"
private const val ACTION_MISSING_PRODUCT_NAME = "ViewedMissingProductName"
private const val ACTION_NO_LOCATION_AVAILABLE = "ViewedNoLocationAvailable"
private const val ACTION_ONBOARDING_NOT_COMPLETED = "ViewedOnboardingNotCompleted"
private const val ACTION_NO_NETWORK_CONNECTION = "ViewedNoNetworkConnection"
private const val ACTION_CLIENT_ERROR = "ViewedClientError"
private const val ACTION_BACKEND_ERROR = "ViewedBackendError"
private const val ACTION_WEBSOCKET_ERROR = "ViewedWebsocketError"
private const val ACTION_SELLER_DATA_ERROR = "ViewedSellerDataError"

/**
 * The analytics events of one QRC payment, from the QR code to the payment's info.
 */
interface TransactionAnalyticsReporter {
    fun reportAboveMaximum()
    fun reportBelowMinimum()
    fun reportCancelledByBuyer()
    fun reportCancelledByMerchant()
    fun reportFetchPaymentInfoFailed(reason: QrcTransactionFailureReason)
    fun reportFetchPaymentInfoSucceed(type: String?)
    fun reportInfoScreenClosed()
    fun reportInfoScreenOpen()
    fun reportInitTransaction()
    fun reportInitTransactionFailed(reason: QrcTransactionFailureReason)
    fun reportInitWebSocketFailed(reason: QrcTransactionFailureReason)
    fun reportNoLocationAvailable()
    fun reportPaymentConfirmed()
    fun reportQrCodeGenerated()
    fun reportQrCodeGenerationFailed()
    fun reportQrCodeScanned()
    fun reportWebSocketCompleted()
    /**
     * The error text defaults to null, so callers with no description of the web socket failure
     * can call this without an argument.
     */
    fun reportWebSocketError(webSocketError: String? = null)
    fun reportWebSocketTimeout()

    /**
     * The empty companion exists so that create can be attached to it as an extension and called
     * as TransactionAnalyticsReporter.create(...).
     */
    companion object
}

/**
 * The payment type picks the prefixes: PayPal gives "PaypalQRC" and "PayPalQRC", Venmo gives
 * "VenmoQRC" for both, and Klarna throws IllegalArgumentException before anything is built.
 */
fun TransactionAnalyticsReporter.Companion.create(
    id: UUID,
    qrcPaymentType: QrcPaymentType,
    appInfo: AppInfo,
    analytics: Analytics,
): TransactionAnalyticsReporter {
    val primaryPrefix = when (qrcPaymentType) {
        QrcPaymentType.PayPal -> "PaypalQRC"
        QrcPaymentType.Venmo -> "VenmoQRC"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("TransactionAnalyticsReporter doesn't handle Klarna yet")
    }
    // The secondary prefix differs from the primary only in the casing of PayPal. The Klarna
    // branch keeps the when exhaustive, though for Klarna the first when has already thrown by
    // this point.
    val secondaryPrefix = when (qrcPaymentType) {
        QrcPaymentType.PayPal -> "PayPalQRC"
        QrcPaymentType.Venmo -> "VenmoQRC"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("TransactionAnalyticsReporter doesn't handle Klarna yet")
    }
    // Both prefixes go into one configuration object, the only input derived from the payment type
    // that the implementation receives.
    val analyticsConfiguration = TransactionAnalyticsConfiguration(
        primaryPrefix = primaryPrefix,
        secondaryPrefix = secondaryPrefix,
    )
    // The UUID is passed on as its standard hyphenated string form, not as a UUID.
    return TransactionAnalyticsReporterImpl(
        id = id.toString(),
        configuration = analyticsConfiguration,
        appInfo = appInfo,
        analytics = analytics,
    )
}
