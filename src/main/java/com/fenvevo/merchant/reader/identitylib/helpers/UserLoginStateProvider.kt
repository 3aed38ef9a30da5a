/*
 * Exposes login state to shared code through a custom getter that reads IdentityModel.isLoggedIn
 * on every access and never caches it.
 */
package com.fenvevo.merchant.reader.identitylib.helpers

import com.fenvevo.base.common.config.LoginStateProvider
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel

import javax.inject.Inject

class UserLoginStateProvider @Inject constructor(private val identityModel: IdentityModel) : LoginStateProvider {
    override val isLoggedIn: Boolean
        get() = identityModel.isLoggedIn
}
