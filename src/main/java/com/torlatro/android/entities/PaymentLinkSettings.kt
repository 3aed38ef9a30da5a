/*
 * Payment link flags and status. The companion, called like a constructor, returns a
 * PaymentLinkSettingsImpl that is compared by value.
 */
package com.torlatro.android.entities

interface PaymentLinkSettings {
    val isEnabled: Boolean
    val isCheckoutEnabled: Boolean
    val eopStatus: String?

    companion object : (Boolean, Boolean, String?) -> PaymentLinkSettings {
        // Order is enabled, then checkout enabled; both are Boolean, so a swap still compiles.
        override fun invoke(isEnabled: Boolean, isCheckoutEnabled: Boolean, eopStatus: String?): PaymentLinkSettings =
            PaymentLinkSettingsImpl(isEnabled, isCheckoutEnabled, eopStatus)
    }
}

internal data class PaymentLinkSettingsImpl(
    override val isEnabled: Boolean,
    override val isCheckoutEnabled: Boolean,
    override val eopStatus: String?,
) : PaymentLinkSettings
