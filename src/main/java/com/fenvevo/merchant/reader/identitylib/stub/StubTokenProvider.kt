/*
 * getToken ignores its callback and never invokes it, so no token arrives.
 */
package com.fenvevo.merchant.reader.identitylib.stub

import com.fenvevo.identity.auth.api.AuthToken
import javax.inject.Inject

class StubTokenProvider @Inject constructor() : AuthToken {
    override fun getToken(callback: AuthToken.Callback) {}
}
