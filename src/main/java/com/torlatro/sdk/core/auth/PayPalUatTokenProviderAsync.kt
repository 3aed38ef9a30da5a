package com.torlatro.sdk.core.auth

/**
 * Callback form of token lookup for the given scopes; the callback may receive null.
 */
interface PayPalUatTokenProviderAsync : TokenProvider {
    fun provideTokens(
        scopes: Array<String>,
        isRetryAfter401: Boolean,
        callback: (tokens: PayPalUatOAuthTokens?) -> Unit
    )
}
