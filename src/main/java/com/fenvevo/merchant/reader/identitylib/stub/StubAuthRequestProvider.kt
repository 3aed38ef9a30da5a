package com.fenvevo.merchant.reader.identitylib.stub

import R6.TransportTypesState
import R6.wrapResult
import androidx.appcompat.app.AppCompatActivity
import b6.AuthRequestResult
import d6.AuthRequestProvider
import javax.inject.Inject
import Z5.AuthRequestConfig
import a6.LegacyLoginData

/**
 * Every request completes with an Error result carrying an empty message. isAuthorized is always
 * false and getCachedToken always null.
 */
class StubAuthRequestProvider @Inject constructor() : AuthRequestProvider {
    override suspend fun login(authRequestConfig: AuthRequestConfig): TransportTypesState =
        wrapResult(AuthRequestResult.Error(""))

    /**
     * There is no override here, so this is not part of AuthRequestProvider and is reachable only
     * through this class.
     */
    suspend fun signup(authRequestConfig: AuthRequestConfig): TransportTypesState =
        wrapResult(AuthRequestResult.Error(""))

    override suspend fun migrate(
        authRequestConfig: AuthRequestConfig,
        legacyLoginData: LegacyLoginData
    ): TransportTypesState = wrapResult(AuthRequestResult.Error(""))

    override fun initCallerActivity(activity: AppCompatActivity) {}
    override fun isAuthorized(): Boolean = false
    override fun clear() {}
    override fun getCachedToken(): String? = null
}
