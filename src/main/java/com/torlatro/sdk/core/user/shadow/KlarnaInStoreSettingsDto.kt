/*
 * Holds the decoded in-store settings flags, one per JSON key: enabled, checkoutEnabled and
 * activated.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each flag defaults to null, so a missing key decodes instead of failing.
 */
@Serializable
internal data class KlarnaInStoreSettingsDto(
    @SerialName("enabled") val isEnabled: Boolean? = null,
    @SerialName("checkoutEnabled") val isCheckoutEnabled: Boolean? = null,
    @SerialName("activated") val isActivated: Boolean? = null
)
