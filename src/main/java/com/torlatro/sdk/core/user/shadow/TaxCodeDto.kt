/*
 * Decodes a tax code and label; either may be absent, defaulting to null.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TaxCodeDto(
    @SerialName("code") val code: String? = null,
    @SerialName("label") val label: String? = null
)
