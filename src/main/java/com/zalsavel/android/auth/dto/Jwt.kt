package com.zalsavel.android.auth.dto

import androidx.annotation.Keep
import com.zalsavel.android.auth.fromBase64
import com.zalsavel.android.serialization.JsonDeserializer
import com.zalsavel.android.serialization.annotations.JsonDeserialize

/**
 * The registered claims of a JWT payload; times are in seconds since the epoch.
 */
@Keep
data class Jwt constructor(
    @JsonDeserialize("sub") val subject: String?,
    @JsonDeserialize("iat") val issuedAt: Long?,
    @JsonDeserialize("exp") val expiresAt: Long?
)

// Decodes the payload part of a JWT, or returns null if it can't be parsed.
fun String.decodeAsJwtOrNull(): Jwt? = try {
    // Index 1 is the payload between the dots; too few parts throws and yields null.
    val payload = split(".")[1].fromBase64()
    JsonDeserializer.create().deserialize(payload, Jwt::class)
} catch(e: Exception) {
    null
}
