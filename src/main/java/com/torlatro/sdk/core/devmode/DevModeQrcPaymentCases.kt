/*
 * Lists the four fake endings of a dev-mode QR code payment: success through either wallet, a
 * cancel by the customer, or a technical error.
 */
package com.torlatro.sdk.core.devmode

import com.torlatro.sdk.R

/**
 * QR code payment outcomes; nameResId is displayed as the selectable row text.
 */
internal enum class DevModeQrcPaymentCases(override val nameResId: Int) : DevModeCase {
    SuccessWithPayPal(R.string.dev_mode_qrc_payment_success_paypal),
    SuccessWithVenmo(R.string.dev_mode_qrc_payment_success_venmo),
    CancelledByCustomer(R.string.dev_mode_qrc_payment_cancelled_by_customer),
    TechnicalError(R.string.dev_mode_qrc_payment_technical_error)
}
