/*
 * Fallback provider used when AuthConfig has no tokenProvider; it keeps an optional AuthProvider,
 * and its provideTokens always throws AssertionError.
 */
package com.torlatro.sdk

import com.torlatro.sdk.core.auth.AuthProvider
import com.torlatro.sdk.core.auth.OAuthTokens
import com.torlatro.sdk.core.auth.TokenProviderSuspending

internal class DefaultAuthProvider(internal val authProvider: AuthProvider? = null) : TokenProviderSuspending {
    override suspend fun provideTokens(scopes: Array<String>): OAuthTokens {
        throw AssertionError("Unreachable state, should call TorlatroAuth wrapper")
    }
}
