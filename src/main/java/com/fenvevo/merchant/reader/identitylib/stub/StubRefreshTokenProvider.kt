package com.fenvevo.merchant.reader.identitylib.stub

import R6.TokenRefreshFlow
import R6.createTokenRefreshFlow
import f6.RefreshTokenProvider
import javax.inject.Inject

class StubRefreshTokenProvider @Inject constructor() : RefreshTokenProvider {
    /**
     * There is no override here, so this is not part of RefreshTokenProvider. Each call invokes
     * createTokenRefreshFlow.
     */
    fun observeTokenRefresh(): TokenRefreshFlow = createTokenRefreshFlow()
}
