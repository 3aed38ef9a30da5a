/*
 * Holds a decoded user config response: a result code, a message and the payload shadow. Every
 * field defaults to null, so missing JSON keys decode as null instead of failing.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property reads the upper-case JSON key given by its SerialName.
 */
@Serializable
internal data class UserConfigJsonShadow(
    @SerialName("RESPONSE_CODE") val operationResultCode: Int? = null,
    @SerialName("RESPONSE_MESSAGE") val responseMessage: String? = null,
    @SerialName("PAYLOAD") val payload: UserConfigShadow? = null
)
