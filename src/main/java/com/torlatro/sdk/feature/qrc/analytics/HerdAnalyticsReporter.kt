/*
 * Declares the payment-timing reporter and its factory. The factory maps PayPal and Venmo to the
 * variant strings paypalqrc and venmoqrc and wires in the platform clock, while Klarna throws
 * IllegalArgumentException. toDescription turns each transaction failure reason into the text
 * carried by a failed result.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.meta.Platform

interface HerdAnalyticsReporter {
    fun reportPaymentCompleted()
    fun reportPaymentFailed(reason: QrcTransactionFailureReason)
    fun reportPaymentStat()
    fun reportWebSocketFailed(reason: String)

    /**
     * The empty companion lets create be called as HerdAnalyticsReporter.create(...).
     */
    companion object
}

fun HerdAnalyticsReporter.Companion.create(
    type: QrcPaymentType,
    analytics: Analytics
): HerdAnalyticsReporter = HerdAnalyticsReporterImpl(
    variant = when (type) {
        is QrcPaymentType.PayPal -> "paypalqrc"
        is QrcPaymentType.Venmo -> "venmoqrc"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("HerdAnalyticsReporterImpl doesn't handle Klarna yet")
    },
    analytics = analytics,
    clock = Platform.clock,
)

/**
 * The when has no else branch, so it must cover every reason. Some strings differ from the reason
 * name: TechnicalError becomes paymentFailed and ProductWithoutDescription becomes
 * missingProductName.
 */
internal fun QrcTransactionFailureReason.toDescription() = when (this) {
    is QrcTransactionFailureReason.ActivationNotCompleted -> "onboardingNotCompleted"
    is QrcTransactionFailureReason.BackendError -> "backendError"
    is QrcTransactionFailureReason.CancelledByBuyer -> "paymentCancelledByBuyer"
    is QrcTransactionFailureReason.CancelledByMerchant -> "paymentCancelledByMerchant"
    is QrcTransactionFailureReason.FeatureNotEnabled -> "featureNotEnabled"
    is QrcTransactionFailureReason.LocationFetchFailed -> "locationFailed"
    is QrcTransactionFailureReason.NetworkError -> "networkError"
    is QrcTransactionFailureReason.NotAuthenticated -> "notAuthenticated"
    is QrcTransactionFailureReason.ProductWithoutDescription -> "missingProductName"
    is QrcTransactionFailureReason.SellerDataError -> "sellerData"
    is QrcTransactionFailureReason.TechnicalError -> "paymentFailed"
    is QrcTransactionFailureReason.Timeout -> "timeout"
    is QrcTransactionFailureReason.AboveMaximum -> "aboveMaximum"
    is QrcTransactionFailureReason.BelowMinimum -> "belowMinimum"
}
