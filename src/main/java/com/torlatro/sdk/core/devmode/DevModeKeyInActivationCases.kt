/*
 * Enumerates the two key-in activation flows offered in dev mode, with label resources.
 */
package com.torlatro.sdk.core.devmode

import com.torlatro.sdk.R

internal enum class DevModeKeyInActivationCases(override val nameResId: Int): DevModeCase {
    SuccessFlow(R.string.dev_mode_key_in_activation_success_flow),
    ErrorFlow(R.string.dev_mode_key_in_activation_error_flow),
}
