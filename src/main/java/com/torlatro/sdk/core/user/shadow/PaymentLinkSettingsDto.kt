/*
 * Decodes payment-link settings via kotlinx.serialization; every field defaults to null, so absent
 * JSON keys decode without failing.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PaymentLinkSettingsDto(
    @SerialName("enabled") val isEnabled: Boolean? = null,
    @SerialName("checkoutEnabled") val isCheckoutEnabled: Boolean? = null,
    @SerialName("eopStatus") val eopStatus: String? = null
)
