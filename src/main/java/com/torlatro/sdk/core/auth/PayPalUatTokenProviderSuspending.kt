package com.torlatro.sdk.core.auth

/**
 * Suspending form of the same lookup, returning null when no tokens result.
 */
interface PayPalUatTokenProviderSuspending : TokenProvider {
    suspend fun provideTokens(
        scopes: Array<String>,
        isRetryAfter401: Boolean
    ): PayPalUatOAuthTokens?
}
