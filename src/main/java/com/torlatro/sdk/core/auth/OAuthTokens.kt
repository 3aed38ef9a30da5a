package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.dto.decodeAsJwtOrNull
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.extensions.safe
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Container for OAuth tokens.
 *
 * @property accessToken OAuth access token.
 * @property refreshToken OAuth refresh token.
 * @property expiresInSeconds OAuth access token expiry time, in seconds.
 */
@Serializable
data class OAuthTokens(
    @SerialName("access_token")
    override val accessToken: String?,
    @SerialName("refresh_token")
    override val refreshToken: String?,
    @SerialName("expires_in")
    override val expiresInSeconds: Long
) : Loggable, OAuthTokensInternal {
    /**
     * Tokens are printed through safe, not verbatim; expiry is printed as is.
     */
    override fun toString(): String {
        return "OAuthTokens(accessToken: ${accessToken?.safe}, refreshToken: ${refreshToken?.safe}, expiresInSeconds: $expiresInSeconds)"
    }

    /**
     * Computed once, on first read; null whenever accessToken is null.
     */
    internal val decodedAccessToken by lazy { accessToken?.decodeAsJwtOrNull() }
}
