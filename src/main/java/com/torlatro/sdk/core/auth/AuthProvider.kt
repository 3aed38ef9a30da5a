package com.torlatro.sdk.core.auth

import com.torlatro.sdk.commons.network.Scope
import com.zalsavel.android.auth.LoginSpec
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
