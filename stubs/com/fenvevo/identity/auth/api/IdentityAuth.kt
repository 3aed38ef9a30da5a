package com.fenvevo.identity.auth.api

import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.flow.Flow

/*
 * Stand-in for the identity (sign-in) library (not in this repository, served by no registry); a
 * sign-in service is not rebuilt here. Imported in the tree under shrunk names: X5/identityauth
 * .AuthEnvironment, X5/identityauth.InvalidTokenHandler, authconfig.AuthEnvironmentConfig,
 * Z5.AuthRequestConfig, a6.LegacyLoginData, b6.AuthRequestResult, d6.AuthRequestProvider,
 * f6/auth.AuthToken, f6.RefreshTokenProvider. Called members only.
 */

/** Where the authorization server is. */
data class AuthEnvironmentConfig(val authUrl: String)

interface AuthEnvironment {
    fun getAuthEnvironment(): AuthEnvironmentConfig
}

/** Told when the server refuses the access token. */
interface InvalidTokenHandler {
    fun onInvalidToken()
}

/** What a browser login asks the authorization server for. */
data class AuthRequestConfig(
    val clientId: String,
    val redirectUri: Uri,
    val scopes: List<String>,
    val params: Map<String, String>,
    val shouldShowTrustedWebActivity: Boolean,
)

/** The credentials of the old login, which a migration hands over. */
data class LegacyLoginData(val username: String, val password: String)

sealed class AuthRequestResult {
    data class Error(val message: String) : AuthRequestResult()
}

/** Runs the browser login, signup and migration from the old login. */
interface AuthRequestProvider {
    suspend fun login(authRequestConfig: AuthRequestConfig): Flow<AuthRequestResult>

    suspend fun migrate(authRequestConfig: AuthRequestConfig, legacyLoginData: LegacyLoginData): Flow<AuthRequestResult>

    fun initCallerActivity(activity: AppCompatActivity)

    fun isAuthorized(): Boolean

    fun clear()

    fun getCachedToken(): String?
}

/** Hands out a valid access token, refreshed when needed. */
interface AuthToken {
    interface Callback

    fun getToken(callback: Callback)
}

interface RefreshTokenProvider
