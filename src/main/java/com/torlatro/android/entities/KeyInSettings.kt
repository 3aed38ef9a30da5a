/*
 * Key-in flags and status behind an interface. The companion is called like a constructor and
 * returns a KeyInSettingsImpl, which is compared by value.
 */
package com.torlatro.android.entities

interface KeyInSettings {
    val isEnabled: Boolean
    val isCheckoutEnabled: Boolean
    val isActivated: Boolean
    val eopStatus: String?

    companion object : (Boolean, Boolean, Boolean, String?) -> KeyInSettings {
        // Three positional Booleans in the order enabled, checkout enabled, activated; named
        // arguments keep them from being swapped.
        override fun invoke(isEnabled: Boolean, isCheckoutEnabled: Boolean, isActivated: Boolean, eopStatus: String?): KeyInSettings =
            KeyInSettingsImpl(isEnabled, isCheckoutEnabled, isActivated, eopStatus)
    }
}

internal data class KeyInSettingsImpl(
    override val isEnabled: Boolean,
    override val isCheckoutEnabled: Boolean,
    override val isActivated: Boolean,
    override val eopStatus: String?,
) : KeyInSettings
