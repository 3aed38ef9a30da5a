/*
 * Enumerates the key-in payment outcomes offered in dev mode; @StringRes lets lint flag ids that
 * are not string resources.
 */
package com.torlatro.sdk.core.devmode

import androidx.annotation.StringRes
import com.torlatro.sdk.R

internal enum class DevModeKeyInPaymentCases(@StringRes override val nameResId: Int): DevModeCase {
    Success(R.string.dev_mode_key_in_payment_success),
    Unsuccessful(R.string.dev_mode_key_in_payment_failed),
    NetworkError(R.string.dev_mode_key_in_payment_network_error),
}
