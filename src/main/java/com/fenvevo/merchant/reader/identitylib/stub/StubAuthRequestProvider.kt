/*
 * Implements AuthRequestProvider without doing any authentication. login, signup and migrate each
 * return a one-item flow holding an error result, isAuthorized reports false, getCachedToken gives
 * null, and the activity and clear hooks do nothing.
 */
package com.fenvevo.merchant.reader.identitylib.stub

import androidx.appcompat.app.AppCompatActivity
import com.fenvevo.identity.auth.api.AuthRequestResult
import com.fenvevo.identity.auth.api.AuthRequestProvider
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import com.fenvevo.identity.auth.api.AuthRequestConfig
import com.fenvevo.identity.auth.api.LegacyLoginData

class StubAuthRequestProvider @Inject constructor() : AuthRequestProvider {
    /**
     * flowOf emits the single error and then completes, so a collector sees exactly one result per
     * call.
     */
    override suspend fun login(authRequestConfig: AuthRequestConfig): Flow<AuthRequestResult> =
        flowOf(AuthRequestResult.Error(""))

    suspend fun signup(authRequestConfig: AuthRequestConfig): Flow<AuthRequestResult> =
        flowOf(AuthRequestResult.Error(""))

    override suspend fun migrate(
        authRequestConfig: AuthRequestConfig,
        legacyLoginData: LegacyLoginData
    ): Flow<AuthRequestResult> = flowOf(AuthRequestResult.Error(""))

    override fun initCallerActivity(activity: AppCompatActivity) {}
    override fun isAuthorized(): Boolean = false
    override fun clear() {}
    override fun getCachedToken(): String? = null
}
