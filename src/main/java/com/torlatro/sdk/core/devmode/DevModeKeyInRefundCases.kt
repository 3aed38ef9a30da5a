/*
 * Enumerates the key-in refund outcomes offered in dev mode, each with a label string resource.
 */
package com.torlatro.sdk.core.devmode

import com.torlatro.sdk.R

internal enum class DevModeKeyInRefundCases(override val nameResId: Int): DevModeCase {
    Success(R.string.dev_mode_key_in_refund_success),
    PaymentNotRefundable(R.string.dev_mode_key_in_refund_not_refundable),
    Error(R.string.dev_mode_key_in_refund_error),
}
