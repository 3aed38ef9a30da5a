/*
 * Enumerates the card refund outcomes offered in dev mode: one success and three failures, each
 * with a label resource.
 */
package com.torlatro.sdk.core.devmode

import com.torlatro.sdk.R

internal enum class DevModeCardRefundCases(override val nameResId: Int) : DevModeCase {
    SuccessRefund(R.string.dev_mode_card_refund_success_refund),
    PaymentNotFound(R.string.dev_mode_card_refund_payment_not_found),
    NotRefundable(R.string.dev_mode_card_refund_not_refundable),
    TechnicalError(R.string.dev_mode_card_refund_technical_error)
}
