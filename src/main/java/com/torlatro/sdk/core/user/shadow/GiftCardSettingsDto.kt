/*
 * Holds gift card flags decoded from JSON keys enabled and checkoutEnabled.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to null through the defaults.
 */
@Serializable
internal data class GiftCardSettingsDto(
    @SerialName("enabled") val isEnabled: Boolean? = null,
    @SerialName("checkoutEnabled") val isCheckoutEnabled: Boolean? = null,
)
