/*
 * Offers a token refresh stream that is an empty flow, which completes at once without emitting.
 */
package com.fenvevo.merchant.reader.identitylib.stub

import com.fenvevo.identity.auth.api.RefreshTokenProvider
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class StubRefreshTokenProvider @Inject constructor() : RefreshTokenProvider {
    fun observeTokenRefresh(): Flow<Unit> = emptyFlow()
}
