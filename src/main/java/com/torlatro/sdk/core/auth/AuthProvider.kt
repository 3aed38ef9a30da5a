/*
 * Wraps the login library behind one interface. TorlatroAuthProvider forwards every call to [auth]
 * unchanged, except scope resolution, which goes to [scopeProvider]. Its callbacks and results use
 * the library's own Result type, not kotlin.Result.
 */
package com.torlatro.sdk.core.auth

import com.torlatro.sdk.commons.network.Scope
import com.zalsavel.android.auth.LoginSpec
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.auth.VerifySpec
import com.zalsavel.android.core.data.result.Result

/**
 * The merchant's login with the SDK's own OAuth flow.
 */
interface AuthProvider {
    val isLoggedIn: Boolean

    fun resolveScopes(scope: Scope): Array<String>

    fun login(spec: LoginSpec, onResult: (Result<Any, Throwable>) -> Unit)

    fun verify(spec: VerifySpec, onResult: (Result<Any, Throwable>) -> Unit)

    fun logout(): Result<Unit, Throwable>
}

/**
 * The login of [auth], asking for the scopes that [scopeProvider] tells.
 */
internal class TorlatroAuthProvider(
    private val auth: TorlatroAuth,
    private val scopeProvider: ScopeProvider
) : AuthProvider {
    /**
     * Asks [auth] on every read, since nothing is cached here.
     */
    override val isLoggedIn: Boolean get() = auth.isLoggedIn()

    /**
     * Maps one SDK scope to the OAuth scope strings to request at login.
     */
    override fun resolveScopes(scope: Scope): Array<String> = scopeProvider.resolveScopes(scope)

    override fun login(spec: LoginSpec, onResult: (Result<Any, Throwable>) -> Unit) = auth.login(spec, onResult)

    override fun verify(spec: VerifySpec, onResult: (Result<Any, Throwable>) -> Unit) = auth.verify(spec, onResult)

    override fun logout(): Result<Unit, Throwable> = auth.logout()
}
