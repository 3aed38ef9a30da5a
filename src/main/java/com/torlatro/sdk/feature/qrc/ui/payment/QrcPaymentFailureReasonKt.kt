/*
 * Maps a transaction failure reason onto the public payment failure reason carried by a Failed
 * result. Backend, authentication, product-description and generic technical causes all collapse
 * into TechnicalError, while the amount-limit cases keep their amount.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason

/**
 * Both cancellation reasons throw AssertionError, so callers must filter them out first; the
 * container's default onCreateResultFailed does this by returning TorlatroResult.Cancelled for
 * them without calling this mapping.
 */
internal fun QrcTransactionFailureReason.toPayPalQrcPaymentFailureReason(): PayPalQrcPaymentFailureReason = when (this) {
    is QrcTransactionFailureReason.BackendError -> PayPalQrcPaymentFailureReason.TechnicalError
    is QrcTransactionFailureReason.LocationFetchFailed -> PayPalQrcPaymentFailureReason.LocationFetchFailed
    is QrcTransactionFailureReason.NetworkError -> PayPalQrcPaymentFailureReason.NetworkError
    is QrcTransactionFailureReason.SellerDataError -> PayPalQrcPaymentFailureReason.SellerDataError
    is QrcTransactionFailureReason.ActivationNotCompleted -> PayPalQrcPaymentFailureReason.ActivationNotCompleted
    is QrcTransactionFailureReason.Timeout -> PayPalQrcPaymentFailureReason.Timeout
    is QrcTransactionFailureReason.CancelledByBuyer -> throw AssertionError("Should not happen")
    is QrcTransactionFailureReason.CancelledByMerchant -> throw AssertionError("Should not happen")
    is QrcTransactionFailureReason.NotAuthenticated -> PayPalQrcPaymentFailureReason.TechnicalError
    is QrcTransactionFailureReason.TechnicalError -> PayPalQrcPaymentFailureReason.TechnicalError
    is QrcTransactionFailureReason.ProductWithoutDescription -> PayPalQrcPaymentFailureReason.TechnicalError
    is QrcTransactionFailureReason.FeatureNotEnabled -> PayPalQrcPaymentFailureReason.FeatureNotEnabled
    is QrcTransactionFailureReason.AboveMaximum -> PayPalQrcPaymentFailureReason.AboveMaximum(amount)
    is QrcTransactionFailureReason.BelowMinimum -> PayPalQrcPaymentFailureReason.BelowMinimum(amount)
}
