package com.torlatro.sdk.core.auth

import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.TorlatroScope
import kotlinx.coroutines.CoroutineScope

/**
 * The merchant's login with tokens from the host app's [TokenProvider].
 */
interface AuthModule {
    /**
     * Gets tokens for [scope]; true when the merchant is logged in with them.
     */
    suspend fun verify(scope: Scope = Scope.Payment, isLogin: Boolean = false): Result<Boolean>

    /**
     * Forgets the tokens; [invalidate] also ends the session at the backend.
     */
    suspend fun clean(invalidate: Boolean)

    companion object {
        val scope: CoroutineScope = TorlatroScope.scope("auth")
    }
}
