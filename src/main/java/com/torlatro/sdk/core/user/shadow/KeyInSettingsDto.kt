/*
 * Holds key-in settings decoded with kotlinx.serialization. Every field defaults to null, so a
 * missing JSON key still decodes.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The three flags read the JSON keys enabled, checkoutEnabled and activated, while eopStatus uses
 * its own name as the key.
 */
@Serializable
internal data class KeyInSettingsDto(
    @SerialName("enabled") val isEnabled: Boolean? = null,
    @SerialName("checkoutEnabled") val isCheckoutEnabled: Boolean? = null,
    @SerialName("activated") val isActivated: Boolean? = null,
    val eopStatus: String? = null,
)
