package com.zalsavel.android.auth.dto

import androidx.annotation.Keep

import com.zalsavel.android.serialization.annotations.JsonDeserialize

/**
 * The answer of the OAuth token endpoint.
 */
@Keep
data class TokenResponse constructor(
    @JsonDeserialize("access_token") val accessToken: String,
    @JsonDeserialize("refresh_token") val refreshToken: String?,
    @JsonDeserialize("expires_in") val expiresIn: Long?,
    @JsonDeserialize("scope") val scope: String?
)
