/*
 * Maps each Scope to the auth scope strings it needs. Every mapping includes READ:USERINFO.
 */
package com.torlatro.sdk.core.auth

import com.torlatro.sdk.commons.network.Scope

/**
 * Created on first use, then shared.
 */
internal val defaultScopeProvider by lazy {
    ScopeProvider { scope ->
        scope.toAuthScopes()
    }
}

internal fun Scope.toAuthScopes(): Array<String> {
    // With no else branch, a new Scope value fails to compile until it is mapped here.
    return when (this) {
        Scope.Payment -> arrayOf("READ:PAYMENT", "WRITE:PAYMENT", "READ:USERINFO")
        Scope.Refund -> arrayOf("READ:PAYMENT", "WRITE:REFUND2", "READ:USERINFO")
    }
}
