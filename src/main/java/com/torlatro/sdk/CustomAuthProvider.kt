/*
 * Token provider that returns empty tokens, two nulls and zero, whatever scopes are asked for.
 */
package com.torlatro.sdk

import com.torlatro.sdk.core.auth.OAuthTokens
import com.torlatro.sdk.core.auth.TokenProviderSuspending

internal object CustomAuthProvider: TokenProviderSuspending {
    override suspend fun provideTokens(scopes: Array<String>): OAuthTokens {
        return OAuthTokens(null, null, 0)
    }
}
