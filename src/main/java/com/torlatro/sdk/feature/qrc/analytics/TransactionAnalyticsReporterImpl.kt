/*
 * Builds transaction analytics events and dispatches them as Gdp events under the APM domain with
 * the configured subdomain and page. Each public method chooses an action name and at most a few
 * extra fields, and report turns them into the JSON payload. Failure reasons passed to the generic
 * error methods are translated to action names by toAnalyticsErrorAction. The QR code generation
 * events are limited to once per reporter instance through reportedSet.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.meta.AppInfo

import org.json.JSONObject

internal class TransactionAnalyticsReporterImpl(
    private val id: String,
    private val configuration: TransactionAnalyticsConfiguration,
    private val appInfo: AppInfo,
    private val analytics: Analytics,
) : TransactionAnalyticsReporter {
    /**
     * Holds the action names already sent by the once-only methods. It lives as long as this
     * reporter and is never cleared.
     */
    private val reportedSet = mutableSetOf<String>()

    /**
     * By default the payload carries the payment session id and no error or type. putOpt omits
     * null values, so passing null for sessionId drops paymentSessionId from the payload.
     */
    private fun report(
        action: String,
        sessionId: String? = id,
        webSocketError: String? = null,
        type: String? = null,
    ) {
        val data = JSONObject()
        data.putOpt("webSocketErrorType", webSocketError)
        data.putOpt("paymentSessionId", sessionId)
        data.putOpt("sdkVersionV2", appInfo.sdkVersion)
        data.putOpt("type", type)
        analytics.dispatch(Gdp.Event("APM", configuration.subdomain, configuration.page, action, data))
    }

    override fun reportAboveMaximum() {
        // Amount limit events are sent without a payment session id.
        report("AmountAboveMaximum", null)
    }

    override fun reportBelowMinimum() {
        report("AmountBelowMinimum", null)
    }

    override fun reportCancelledByBuyer() {
        report("ViewedCancelledByBuyer")
    }

    override fun reportCancelledByMerchant() {
        report("ViewedCancelledByMerchant")
    }

    override fun reportFetchPaymentInfoFailed(reason: QrcTransactionFailureReason) =
        report(toAnalyticsErrorAction(reason))

    /**
     * A null type becomes N/A, and the value is uppercased, so paypal is sent as PAYPAL.
     */
    override fun reportFetchPaymentInfoSucceed(type: String?) {
        report(
            "ViewedPaymentInfo",
            type = (type ?: "N/A").uppercase()
        )
    }

    override fun reportInfoScreenClosed() {
        report("ClosedInfoScreen")
    }

    override fun reportInfoScreenOpen() {
        report("ViewedInfoScreen")
    }

    override fun reportInitTransaction() {
        report("ViewedInitializingTransaction")
    }

    override fun reportInitTransactionFailed(reason: QrcTransactionFailureReason) =
        report(toAnalyticsErrorAction(reason))

    override fun reportInitWebSocketFailed(reason: QrcTransactionFailureReason) =
        report(toAnalyticsErrorAction(reason))

    override fun reportNoLocationAvailable() {
        report("ViewedNoLocationAvailable")
    }

    override fun reportPaymentConfirmed() {
        report("ViewedPaymentConfirmed")
    }

    override fun reportQrCodeGenerated() {
        // add returns true only the first time, so repeated calls send ViewedQRCode once per
        // reporter.
        if (reportedSet.add("ViewedQRCode")) report("ViewedQRCode")
    }

    override fun reportQrCodeGenerationFailed() {
        if (reportedSet.add("ViewedQRCodeGenerationFailure")) report("ViewedQRCodeGenerationFailure")
    }

    override fun reportQrCodeScanned() {
        report("ViewedQRCodeScanned")
    }

    override fun reportWebSocketCompleted() {
        report("ViewedPaymentAckStarted")
    }

    /**
     * The error text goes under webSocketErrorType, and a null text leaves that key out.
     */
    override fun reportWebSocketError(webSocketError: String?) =
        report("ViewedWebsocketError", webSocketError = webSocketError)

    override fun reportWebSocketTimeout() {
        report("ViewedWebsocketTimeout")
    }

    /**
     * Maps a failure reason to an error action, and several reasons share one action. For example,
     * TechnicalError, FeatureNotEnabled and SellerDataError all become ViewedSellerDataError.
     * AboveMaximum and BelowMinimum become ViewedClientError here, unlike the Amount actions sent
     * by reportAboveMaximum and reportBelowMinimum.
     */
    private fun toAnalyticsErrorAction(reason: QrcTransactionFailureReason): String = when (reason) {
        is QrcTransactionFailureReason.CancelledByBuyer -> "ViewedCancelledByBuyer"
        is QrcTransactionFailureReason.CancelledByMerchant -> "ViewedCancelledByMerchant"
        is QrcTransactionFailureReason.Timeout -> "ViewedWebsocketTimeout"
        is QrcTransactionFailureReason.TechnicalError -> "ViewedSellerDataError"
        is QrcTransactionFailureReason.NetworkError -> "ViewedNetworkError"
        is QrcTransactionFailureReason.NotAuthenticated -> "ViewedClientError"
        is QrcTransactionFailureReason.ActivationNotCompleted -> "ViewedOnboardingNotCompleted"
        is QrcTransactionFailureReason.LocationFetchFailed -> "ViewedNoLocationAvailable"
        is QrcTransactionFailureReason.ProductWithoutDescription -> "ViewedMissingProductName"
        is QrcTransactionFailureReason.BackendError -> "ViewedBackendError"
        is QrcTransactionFailureReason.FeatureNotEnabled -> "ViewedSellerDataError"
        is QrcTransactionFailureReason.SellerDataError -> "ViewedSellerDataError"
        is QrcTransactionFailureReason.AboveMaximum -> "ViewedClientError"
        is QrcTransactionFailureReason.BelowMinimum -> "ViewedClientError"
    }
}
