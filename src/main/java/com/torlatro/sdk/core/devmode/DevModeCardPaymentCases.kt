/*
 * Enumerates the card payment outcomes offered in dev mode, each carrying the string resource
 * shown as its label.
 */
package com.torlatro.sdk.core.devmode

import com.torlatro.sdk.R

internal enum class DevModeCardPaymentCases(override val nameResId: Int) : DevModeCase {
    SuccessPaid(R.string.dev_mode_card_payment_success_paid),
    CancelledByCustomer(R.string.dev_mode_card_payment_cancelled_by_customer),
    TechnicalError(R.string.dev_mode_card_payment_technical_error)
}
