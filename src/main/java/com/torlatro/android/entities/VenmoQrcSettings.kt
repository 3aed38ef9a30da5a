/*
 * Holds two Venmo QR-code flags; the companion's invoke lets callers write VenmoQrcSettings(a, b)
 * to get an instance.
 */
package com.torlatro.android.entities

interface VenmoQrcSettings {
    val isEnabled: Boolean
    val isCheckoutEnabled: Boolean

    companion object : (Boolean, Boolean) -> VenmoQrcSettings {
        override fun invoke(isEnabled: Boolean, isCheckoutEnabled: Boolean): VenmoQrcSettings =
            VenmoQrcSettingsImpl(isEnabled, isCheckoutEnabled)
    }
}
