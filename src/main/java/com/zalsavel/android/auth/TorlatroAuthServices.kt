/*
 * Derives the auth collaborators from the configuration once and persists two records in one
 * private preferences file: the session tokens and the pending browser task. Each record is
 * written as one group of keys and read back only when its leading key, the access token or the
 * task id, is present; any other member that is missing comes back as a default. The two records
 * share no keys, so clearing one leaves the other in place.
 */
package com.zalsavel.android.auth

import android.content.Context
import com.zalsavel.android.auth.executor.Executor
import com.zalsavel.android.auth.executor.ExecutorImpl
import com.zalsavel.android.auth.log.Logger
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.net.HttpClient
import java.util.Date

/**
 * What [TorlatroAuthImpl] works with: the configuration's client, logger and backend, a background
 * executor, the browser launcher, and the session kept in the app's preferences.
 */
internal class TorlatroAuthServices(val configuration: TorlatroAuth.Configuration) {

    /**
     * The application context is kept rather than the configured one, so holding these services
     * does not keep an Activity alive.
     */
    val context: Context = configuration.context.applicationContext
    val logger: Logger = configuration.logger
    val httpClient: HttpClient = configuration.httpClient
    val environment: BackendEnvironment = configuration.backendEnvironment
    val executor: Executor = ExecutorImpl()
    val webLauncher: AuthWebLauncher = AuthWebLauncherImpl(logger, context)

    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    init {
        // This runs after the property initializers above it, so the launcher passed here is
        // already built; placed before them, it would register null.
        ServiceLocator.register(AuthWebLauncher::class.java, webLauncher)
    }

    /**
     * The tokens of the session, null when logged out.
     */
    var tokens: OAuthTokens?
        get() = preferences.getString(KEY_ACCESS_TOKEN, null)?.let { accessToken ->
            OAuthTokens(
                accessToken,
                preferences.getString(KEY_REFRESH_TOKEN, null),
                Date(preferences.getLong(KEY_EXPIRATION, 0)),
                preferences.getString(KEY_SCOPES, "").orEmpty().split(" ").filter { it.isNotEmpty() }
            )
        }
        set(value) {
            // All keys of the record go through one editor and apply(), so the in-memory
            // preferences change together while the disk write happens asynchronously. A null
            // value clears the whole record, and reading then returns null.
            preferences.edit().apply {
                if (value?.accessToken == null) {
                    remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).remove(KEY_EXPIRATION).remove(KEY_SCOPES)
                } else {
                    putString(KEY_ACCESS_TOKEN, value.accessToken)
                    // On Android, putString with null removes the key, so tokens without a refresh
                    // token leave no stale one behind.
                    putString(KEY_REFRESH_TOKEN, value.refreshToken)
                    putLong(KEY_EXPIRATION, value.expirationDate.time)
                    // Scopes are joined with single spaces and split back with empty parts
                    // dropped: ["read", "write"] is stored as "read write", an empty list comes
                    // back empty, and a scope containing a space would come back as two.
                    putString(KEY_SCOPES, value.scopes.joinToString(" "))
                }
            }.apply()
        }

    /**
     * The browser task waiting for its redirect; kept so that a restarted process can finish it.
     */
    var browserTask: BrowserTask?
        get() = preferences.getString(KEY_TASK_ID, null)?.let { id ->
            BrowserTask(
                id,
                preferences.getString(KEY_TASK_STATE, null).orEmpty(),
                preferences.getString(KEY_TASK_VERIFIER, null).orEmpty(),
                preferences.getString(KEY_TASK_SCOPES, "").orEmpty().split(" ").filter { it.isNotEmpty() }
            )
        }
        set(value) {
            // This uses the same single-editor write as the tokens; null clears all four task
            // keys.
            preferences.edit().apply {
                if (value == null) {
                    remove(KEY_TASK_ID).remove(KEY_TASK_STATE).remove(KEY_TASK_VERIFIER).remove(KEY_TASK_SCOPES)
                } else {
                    putString(KEY_TASK_ID, value.id)
                    putString(KEY_TASK_STATE, value.state)
                    putString(KEY_TASK_VERIFIER, value.codeVerifier)
                    putString(KEY_TASK_SCOPES, value.scopes.joinToString(" "))
                }
            }.apply()
        }

    private companion object {
        const val PREFERENCES = "torlatro_auth"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_EXPIRATION = "expiration"
        const val KEY_SCOPES = "scopes"
        const val KEY_TASK_ID = "task_id"
        const val KEY_TASK_STATE = "task_state"
        const val KEY_TASK_VERIFIER = "task_verifier"
        const val KEY_TASK_SCOPES = "task_scopes"
    }
}

/**
 * An authorization code flow in the browser: [state] ties the redirect to it, [codeVerifier] is its
 * PKCE secret.
 */
internal data class BrowserTask(val id: String, val state: String, val codeVerifier: String, val scopes: List<String>)
