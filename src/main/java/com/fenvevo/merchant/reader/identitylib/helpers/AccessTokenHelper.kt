/*
 * Answers the base library's access-token check from the module's stored session.
 */
package com.fenvevo.merchant.reader.identitylib.helpers

import com.fenvevo.base.common.token.AccessTokenChecker
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel
import javax.inject.Inject

/**
 * A screen that needs a session may open while the merchant is logged in.
 */
class AccessTokenHelper @Inject constructor(
    private val identityModel: IdentityModel,
) : AccessTokenChecker {
    /**
     * Either an old-login token or the auth-library flag counts, as IdentityModel.isLoggedIn
     * combines them.
     */
    override fun hasValidAccessToken(): Boolean = identityModel.isLoggedIn
}
