/*
 * Data-class implementation giving value equality, copy and toString over both flags.
 */
package com.torlatro.android.entities

internal data class VenmoQrcSettingsImpl(
    override val isEnabled: Boolean,
    override val isCheckoutEnabled: Boolean
) : VenmoQrcSettings
