/*
 * Logs the merchant in with tokens that the host app supplies. The requested Scope is turned into
 * OAuth scope strings, and the matching provider variant is asked for tokens. Those tokens become
 * an auth-library session through a callback-style login that is bridged into a coroutine. Any
 * exception on the way ends up in the returned Result instead of being thrown.
 */
package com.torlatro.sdk.core.auth

import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.TorlatroScope
import com.torlatro.sdk.extensions.toKotlinResult
import com.zalsavel.android.auth.TokenLoginSpec
import com.zalsavel.android.auth.TorlatroAuth
import java.util.Date
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The merchant's login with tokens from the host app's [TokenProvider].
 */
interface AuthModule {
    /**
     * Gets tokens for [scope]; true when the merchant is logged in with them.
     */
    suspend fun verify(scope: Scope = Scope.Payment, isLogin: Boolean = false): Result<Boolean>

    /**
     * Ends the merchant's session and revokes its refresh token at the backend, as the SDK's own
     * logout does, whatever [invalidate] says.
     */
    suspend fun clean(invalidate: Boolean)

    companion object {
        val scope: CoroutineScope = TorlatroScope.scope("auth")
    }
}

/**
 * Keeps the tokens that [provider] gives for the OAuth scopes of a [Scope] as the session of
 * [auth], which then fetches the merchant's user config with them. No tokens, or none to access
 * with, give false.
 */
internal class AuthModuleImpl(
    private val auth: TorlatroAuth,
    private val provider: TokenProvider,
    private val scopeProvider: ScopeProvider
) : AuthModule {
    override suspend fun verify(scope: Scope, isLogin: Boolean): Result<Boolean> = runCatching {
        val scopes = scopeProvider.resolveScopes(scope)
        val tokens = tokens(scopes)
        val accessToken = tokens?.accessToken ?: return@runCatching false
        // Expiry is counted from now: an expiresInSeconds of 3600 gives a date one hour ahead.
        val session = com.zalsavel.android.auth.model.OAuthTokens(
            accessToken, tokens.refreshToken, Date(System.currentTimeMillis() + tokens.expiresInSeconds * 1000), scopes.toList()
        )
        // The login callback resumes the coroutine with its result; getOrThrow turns a failed
        // login into an exception, which runCatching returns as a failure.
        suspendCancellableCoroutine { continuation ->
            auth.login(TokenLoginSpec.builder().setTokens(session).build()) { continuation.resume(it.toKotlinResult()) }
        }.getOrThrow()
        true
    }

    override suspend fun clean(invalidate: Boolean) {
        auth.logout()
    }

    /**
     * Picks the call by the provider's actual type; any other provider type yields null.
     */
    private suspend fun tokens(scopes: Array<String>): OAuthTokensInternal? = when (provider) {
        is TokenProviderSuspending -> provider.provideTokens(scopes)
        is PayPalUatTokenProviderSuspending -> provider.provideTokens(scopes, false)
        is PayPalUatTokenProviderAsync -> suspendCancellableCoroutine { continuation ->
            provider.provideTokens(scopes, false) { continuation.resume(it) }
        }
        else -> null
    }
}
