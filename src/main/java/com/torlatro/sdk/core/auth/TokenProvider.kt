/*
 * Defines how the host app hands over tokens and how SDK scopes become OAuth scope strings.
 * TokenProvider itself is only a marker; the suspending variant carries the call.
 */
package com.torlatro.sdk.core.auth

import com.torlatro.sdk.commons.network.Scope

/**
 * Supplies the OAuth tokens of the merchant when the host app, not the SDK, logs the merchant in.
 * See [TokenProviderSuspending], [PayPalUatTokenProviderAsync] and
 * [PayPalUatTokenProviderSuspending].
 */
interface TokenProvider

interface TokenProviderSuspending : TokenProvider {
    /**
     * Given the OAuth scope strings to cover, returns the matching tokens.
     */
    suspend fun provideTokens(scopes: Array<String>): OAuthTokens
}

/**
 * Tells the OAuth scopes that an SDK [Scope] needs.
 */
fun interface ScopeProvider {
    fun resolveScopes(scope: Scope): Array<String>
}

/**
 * Tokens that the host app got from the PayPal UAT login.
 */
data class PayPalUatOAuthTokens(
    override val accessToken: String?,
    override val refreshToken: String?,
    override val expiresInSeconds: Long
) : OAuthTokensInternal
