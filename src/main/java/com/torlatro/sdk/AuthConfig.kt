/*
 * Login settings, filled in through Configuration.auth.
 */
package com.torlatro.sdk

import com.torlatro.sdk.core.auth.ScopeProvider
import com.torlatro.sdk.core.auth.TokenProvider
import com.torlatro.sdk.core.auth.defaultScopeProvider

class AuthConfig {

   lateinit var clientId: String
   lateinit var redirectUrl: String
   var tokenProvider: TokenProvider? = null
   var scopeProvider: ScopeProvider = defaultScopeProvider
   /**
    * Builds a new DefaultAuthProvider on each read while tokenProvider is null.
    */
   internal val provider: TokenProvider get() = tokenProvider?: DefaultAuthProvider()
}
