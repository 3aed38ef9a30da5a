/*
 * Read-only view of the token fields that OAuthTokens implements.
 */
package com.torlatro.sdk.core.auth

interface OAuthTokensInternal {
    val accessToken: String?
    val refreshToken: String?
    val expiresInSeconds: Long
}
