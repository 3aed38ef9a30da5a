/*
 * Defines the contract for an authentication facade: listener registration, login, token
 * verification, logout, token and user-configuration access, mostly offered as a blocking call
 * plus an async variant with a callback. Its settings come from a nested Configuration, assembled
 * through a Builder whose build step rejects any missing required field. A single process-wide
 * implementation is created by init and then read through instance. init must run before instance
 * is read, and only the first init call's configuration is used.
 */
package com.zalsavel.android.auth

import android.content.Context
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.log.AggregateLogger
import com.zalsavel.android.auth.log.LogcatLogger
import com.zalsavel.android.auth.log.Logger
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.httpClient
import com.torlatro.android.entities.UserConfig
import java.util.Locale

interface TorlatroAuth {

    /**
     * Returns false unless an implementation overrides this default getter, unlike isLoggedIn(),
     * which every implementation must supply.
     */
    val isLoggedInAs: Boolean get() = false

    class Configuration(
        val context: Context,
        val appName: String,
        val redirectUrl: String,
        val autoInitSync: Boolean,
        val appLocale: Locale,
        val httpClient: HttpClient,
        val logger: Logger,
        val backendEnvironment: BackendEnvironment
    ) {

        class Builder {
            var context: Context? = null
            var backendEnvironment: BackendEnvironment? = null
            var appName: String? = null
            var redirectUrl: String? = null
            /**
             * build passes true unless setAutoInitSync(false) was called.
             */
            var autoInitSync = true
            /**
             * Read once when the Builder is created, so a default-locale change between builder()
             * and build() is not picked up unless setAppLocale is called.
             */
            var appLocale: Locale = Locale.getDefault()
            /**
             * Every Builder creates its own client from an empty configuration block, even when
             * setHttpClient later replaces it.
             */
            var httpClient: HttpClient = httpClient { }

            /**
             * addLogger passes each extra logger to this aggregate's add. build then hands the
             * aggregate itself to Configuration, so it starts out holding a LogcatLogger alongside
             * whatever was added.
             */
            private var logger: AggregateLogger = AggregateLogger(LogcatLogger())

            /**
             * Locale of the running application.
             *
             * Defaults to [Locale.getDefault].
             */
            fun setAppLocale(appLocale: Locale) = apply { this.appLocale = appLocale }

            /**
             * Name of the application.
             */
            fun setAppName(appName: String) = apply { this.appName = appName }

            /**
             * Tells [TorlatroAuth] if it should automatically sync the user's configuration.
             *
             * Defaults to true.
             */
            fun setAutoInitSync(autoInitSync: Boolean) = apply { this.autoInitSync = autoInitSync }
            fun setBackendEnvironment(backendEnvironment: BackendEnvironment) = apply { this.backendEnvironment = backendEnvironment }
            fun setContext(context: Context) = apply { this.context = context }
            fun setHttpClient(httpClient: HttpClient) = apply { this.httpClient = httpClient }
            fun setRedirectUrl(redirectUrl: String) = apply { this.redirectUrl = redirectUrl }

            fun addLogger(logger: Logger) = apply { this.logger.add(logger) }

            /**
             * Required fields are checked in argument order: context, backendEnvironment, appName,
             * redirectUrl. The first null throws IllegalArgumentException, so a builder missing
             * both appName and context reports only context. A missing backendEnvironment is
             * reported under the word "environment".
             */
            fun build() = Configuration(
                context = context ?: throw IllegalArgumentException("context must not be null"),
                backendEnvironment = backendEnvironment ?: throw IllegalArgumentException("environment must not be null"),
                appName = appName ?: throw IllegalArgumentException("appName must not be null"),
                redirectUrl = redirectUrl ?: throw IllegalArgumentException("redirectUrl must not be null"),
                autoInitSync = autoInitSync,
                appLocale = appLocale,
                httpClient = httpClient,
                logger = logger
            )
        }

        companion object {
            /**
             * Each call returns a new Builder with fresh defaults, so settings are never shared
             * between builders.
             */
            fun builder() = Builder()
        }
    }

    fun registerAuthStateUpdateListener(listener: (AuthState) -> Unit)
    fun unregisterAuthStateUpdateListener(listener: (AuthState) -> Unit)

    fun registerRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit)
    fun unregisterRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit)

    /**
     * Logged in state
     */
    fun isLoggedIn(): Boolean

    /**
     * Verify existing OAuth tokens (asynchronously)
     * @param verifySpec Specification for token verification
     * @param onResult Callback with the result
     */
    fun verify(verifySpec: VerifySpec, onResult: (Result<AuthData, Throwable>) -> Unit)

    /**
     * Start auth task with spec.
     * @param loginSpec Specification for login
     * @param onResult Callback with the result
     */
    fun login(loginSpec: LoginSpec, onResult: (Result<AuthData, Throwable>) -> Unit)

    /**
     * Logs out the current session.
     */
    fun logout(): Result<Unit, Throwable>

    /**
     * Asynchronous variant of [logout]
     */
    fun logoutAsync(onComplete: (Result<Unit, Throwable>) -> Unit = {})

    fun getServiceUrls(service: String): Result<ServiceUrls, Throwable>
    fun getServiceUrlsAsync(service: String, onComplete: (Result<ServiceUrls, Throwable>) -> Unit)

    fun getAccessTokenOrNull(scopes: Array<String>, exact: Boolean = false): String?
    fun getAccessTokenOrNullAsync(scopes: Array<String>, exact: Boolean = false, onComplete: (String?) -> Unit)

    @Deprecated("")
    fun isNativeLogin(): Boolean

    fun refreshAccessToken(): Result<OAuthTokens, Throwable>
    fun refreshAccessTokenAsync(onComplete: (Result<OAuthTokens, Throwable>) -> Unit)

    fun getUserConfig(): Result<UserConfig, Throwable>
    fun getUserConfigAsync(onResult: (Result<UserConfig, Throwable>) -> Unit)

    /**
     * Sync the user configuration
     */
    fun syncUserConfig(force: Boolean = false, onResult: (Result<UserConfig, Throwable>) -> Unit = {})

    /**
     * Prepare the browser auth task.
     * @param browserAuthTaskSpec Specification for PKCE auth task
     */
    fun prepare(browserAuthTaskSpec: BrowserAuthTaskSpec)

    /**
     * Register for user configuration changed
     */
    fun registerUserConfigUpdateListener(listener: (UserConfig?) -> Unit)
    fun unregisterUserConfigUpdateListener(listener: (UserConfig?) -> Unit)

    fun getClientInfo(): ClientInfo

    fun getOneTimeToken(): Result<String, Throwable>
    fun getOneTimeTokenAsync(onResult: (Result<String, Throwable>) -> Unit)

    /**
     * Initialize a sync task as soon as you know you will need the user configuration.
     */
    fun initSync()

    fun getRefreshTokenOrNull(): String?
    fun getRefreshTokenOrNullAsync(onComplete: (String?) -> Unit)

    companion object {

        // Volatile lets a thread reading instance without the lock see the value written inside
        // the synchronized init on another thread.
        @Volatile
        private var _instance: TorlatroAuth? = null

        // Until init has stored an implementation, reading this throws IllegalStateException
        // through error().
        val instance: TorlatroAuth
            get() = _instance ?: error("Not initialized yet, call init() before accessing instance")

        // Synchronized on the companion, so two threads calling init at once cannot both create an
        // implementation. Once _instance is set, later calls return without effect, even when
        // given a different configuration.
        @Synchronized
        fun init(configuration: Configuration) {
            if (_instance == null) {
                // The configuration is first wrapped in TorlatroAuthServices, and that wrapper is
                // what the implementation receives.
                _instance = TorlatroAuthImpl(TorlatroAuthServices(configuration))
            }
        }
    }
}
