/*
 * Lists the failure reasons that a PayPal QRC payment result can carry. Each is Parcelable so it
 * can travel with the result, and because the class is sealed, a when can cover every case.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import com.torlatro.sdk.ui.FailureReason
import kotlinx.parcelize.Parcelize

/**
 * Why a QRC payment failed, as its result tells the app.
 */
sealed class PayPalQrcPaymentFailureReason : FailureReason {
    @Parcelize
    object TechnicalError : PayPalQrcPaymentFailureReason()

    @Parcelize
    object LocationFetchFailed : PayPalQrcPaymentFailureReason()

    @Parcelize
    object NetworkError : PayPalQrcPaymentFailureReason()

    @Parcelize
    object SellerDataError : PayPalQrcPaymentFailureReason()

    @Parcelize
    object ActivationNotCompleted : PayPalQrcPaymentFailureReason()

    @Parcelize
    object Timeout : PayPalQrcPaymentFailureReason()

    @Parcelize
    object FeatureNotEnabled : PayPalQrcPaymentFailureReason()

    /**
     * [amount] is the highest amount the merchant may charge.
     */
    @Parcelize
    class AboveMaximum(val amount: Long) : PayPalQrcPaymentFailureReason()

    /**
     * [amount] is the lowest amount the merchant may charge.
     */
    @Parcelize
    class BelowMinimum(val amount: Long) : PayPalQrcPaymentFailureReason()
}
