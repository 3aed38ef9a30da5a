/*
 * Serialized access block; a missing PERMISSIONS key decodes to null.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AccessDto(
    @SerialName("PERMISSIONS") val permissions: Set<String>? = null,
)
