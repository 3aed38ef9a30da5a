/*
 * Holds the customers flag decoded from the JSON key enabled, null when absent.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CustomersSettingsDto(
    @SerialName("enabled") val isEnabled: Boolean? = null,
)
