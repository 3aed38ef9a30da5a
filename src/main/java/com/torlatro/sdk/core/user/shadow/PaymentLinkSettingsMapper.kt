/*
 * Maps the DTO to PaymentLinkSettings; null flags become false, eopStatus passes through possibly
 * null.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.PaymentLinkSettings

internal class PaymentLinkSettingsMapper {
    fun map(from: PaymentLinkSettingsDto): PaymentLinkSettings =
        PaymentLinkSettings(from.isEnabled ?: false, from.isCheckoutEnabled ?: false, from.eopStatus)
}
