/*
 * Reports whether the new SSO registration path is on by looking up the "register_new_sso_enabled"
 * key in the remote config on every call.
 */
package com.fenvevo.merchant.reader.identitylib.authlogin

import com.fenvevo.merchant.reader.identitylib.models.RegisterRemoteConfig

import javax.inject.Inject

class RegisterSsoFeatureFlag @Inject constructor(
    private val registerRemoteConfig: RegisterRemoteConfig,
) {
    fun isEnabled(): Boolean {
        return registerRemoteConfig.isEnabled("register_new_sso_enabled")
    }
}
