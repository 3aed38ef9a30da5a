/*
 * Supplies the identity auth library with its environment. Each getAuthEnvironment call builds a
 * new AuthEnvironmentConfig from the handler's current authUrl, and
 * HiltIdentityAuthEnvironmentModule binds it as the singleton AuthEnvironment.
 */
package com.fenvevo.merchant.reader.identitylib.authlogin.api.implementation

import com.fenvevo.identity.auth.api.AuthEnvironment
import com.fenvevo.identity.auth.api.AuthEnvironmentConfig

import com.fenvevo.base.common.environment.EnvironmentHandler

import javax.inject.Inject

internal class AppAuthEnvironmentContract @Inject constructor(
    val environmentHandler: EnvironmentHandler,
) : AuthEnvironment {

    override fun getAuthEnvironment(): AuthEnvironmentConfig {
        return AuthEnvironmentConfig(
            environmentHandler.authUrl,
        )
    }
}
