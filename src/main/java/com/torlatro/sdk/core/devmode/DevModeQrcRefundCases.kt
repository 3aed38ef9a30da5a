/*
 * Enumerates the refund outcomes offered in dev mode for this payment type: two successes that
 * differ by payment provider and three failures.
 */
package com.torlatro.sdk.core.devmode

import com.torlatro.sdk.R

internal enum class DevModeQrcRefundCases(override val nameResId: Int) : DevModeCase {
    SuccessPayPalRefund(R.string.dev_mode_qrc_refund_success_paypal),
    SuccessVenmoRefund(R.string.dev_mode_qrc_refund_success_venmo),
    RefundNotFound(R.string.dev_mode_qrc_refund_not_found),
    InsufficientFunds(R.string.dev_mode_qrc_refund_insufficient_funds),
    RefundFailed(R.string.dev_mode_qrc_refund_failed)
}
