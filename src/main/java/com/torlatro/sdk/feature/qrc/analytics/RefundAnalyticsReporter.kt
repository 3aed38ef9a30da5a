/*
 * Describes the refund analytics events, builds a reporter for a QRC payment type and routes
 * refund failure reasons to those events. create picks the subdomain and page strings from the
 * payment type and wraps them in a RefundAnalyticsConfiguration. It hands that, with the session
 * id as text, the app info and the analytics sink, to RefundAnalyticsReporterImpl.
 * reportFailureReason lets callers report a RefundFailureReason without choosing the event
 * themselves.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import com.torlatro.sdk.meta.AppInfo

import java.util.UUID

interface RefundAnalyticsReporter {
    fun reportViewedNetworkError()
    fun reportViewedBackendError()
    fun reportViewedSellerDataError()
    fun reportViewedClientError()
    fun reportViewedRefundInfo()
    fun reportViewedRefund()
    fun reportCancelledRefund()

    /**
     * The empty companion lets create be declared as an extension and called as
     * RefundAnalyticsReporter.create(...).
     */
    companion object {}
}

private const val DOMAIN = "APM"

private const val KEY_SESSION = "refundSessionId"
private const val KEY_SDK_VERSION = "sdkVersionV2"

private const val ACTION_VIEWED_NETWORK_ERROR = "ViewedNetworkError"
private const val ACTION_VIEWED_BACKEND_ERROR = "ViewedBackendError"
private const val ACTION_VIEWED_SELLER_DATA_ERROR = "ViewedSellerDataError"
private const val ACTION_VIEWED_CLIENT_ERROR = "ViewedClientError"
private const val ACTION_VIEWED_REFUND_INFO = "ViewedRefundInfo"
private const val ACTION_VIEWED_REFUND = "ViewedRefund"
private const val ACTION_CANCELLED_REFUND = "CancelledRefund"

fun RefundAnalyticsReporter.Companion.create(
    id: UUID,
    qrcPaymentType: QrcPaymentType,
    appInfo: AppInfo,
    analytics: Analytics,
): RefundAnalyticsReporter {
    val configuration = RefundAnalyticsConfiguration(
        subdomain = when (qrcPaymentType) {
            QrcPaymentType.PayPal -> "PaypalQRC"
            QrcPaymentType.Venmo -> "VenmoQRC"
            // Klarna throws IllegalArgumentException here, so create never returns a reporter for
            // Klarna, and callers must avoid or handle that type.
            QrcPaymentType.Klarna -> throw IllegalArgumentException("RefundAnalyticsReporter doesn't handle Klarna yet")
        },

        page = when (qrcPaymentType) {
            QrcPaymentType.PayPal -> "PayPalQRCRefund"
            QrcPaymentType.Venmo -> "VenmoQRCRefund"
            QrcPaymentType.Klarna -> throw IllegalArgumentException("RefundAnalyticsReporter doesn't handle Klarna yet")
        }
    )

    // The UUID is kept in its string form and sent as the refund session id on every event.
    return RefundAnalyticsReporterImpl(id.toString(), configuration, appInfo, analytics)
}

/**
 * Collapses eleven failure reasons into four events. Seller data covers already refunded, amount
 * too high, insufficient funds, not found, partial refund not supported and expired. Backend
 * covers Failed and TechnicalError, and client covers authentication and authorization failures.
 * The when is exhaustive, so a new reason must be added here.
 */
internal fun RefundAnalyticsReporter.reportFailureReason(reason: RefundFailureReason) = when (reason) {
    is RefundFailureReason.AlreadyRefunded -> reportViewedSellerDataError()
    is RefundFailureReason.AmountTooHigh -> reportViewedSellerDataError()
    is RefundFailureReason.Failed -> reportViewedBackendError()
    is RefundFailureReason.InsufficientFunds -> reportViewedSellerDataError()
    is RefundFailureReason.NetworkError -> reportViewedNetworkError()
    is RefundFailureReason.NotAuthenticated -> reportViewedClientError()
    is RefundFailureReason.NotAuthorized -> reportViewedClientError()
    is RefundFailureReason.NotFound -> reportViewedSellerDataError()
    is RefundFailureReason.PartialRefundNotSupported -> reportViewedSellerDataError()
    is RefundFailureReason.RefundExpired -> reportViewedSellerDataError()
    is RefundFailureReason.TechnicalError -> reportViewedBackendError()
}
