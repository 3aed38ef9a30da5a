/*
 * Implements the auth service: browser logins and re-verification with PKCE, token logins,
 * refresh, revoke and user-config fetches. Session state lives in three volatile fields, tokens,
 * userConfig and authState; tokens are mirrored into services.tokens, and each change of config or
 * state goes to its listener set. A browser task waits in services.browserTask, with its callback
 * in browserTaskCallbacks, until OAuthActivity reports the redirect or a cancel; the code exchange
 * then runs on services.executor. Blocking network calls run on the caller's thread, and each
 * Async variant runs the same call through services.executor.
 */
package com.zalsavel.android.auth

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.user.shadow.UserConfigJsonShadow
import com.torlatro.sdk.core.user.shadow.UserConfigMapper
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.dto.OneTimeTokenResponse
import com.zalsavel.android.auth.dto.TokenResponse
import com.zalsavel.android.auth.exceptions.InvalidRefreshTokenException
import com.zalsavel.android.auth.log.Loggable
import com.zalsavel.android.auth.log.Logger
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.asSuccess
import com.zalsavel.android.core.data.result.getOrNull
import com.zalsavel.android.core.data.result.onSuccess
import com.zalsavel.android.core.data.result.runCatchingToResult
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.Request
import com.zalsavel.android.net.Response
import com.zalsavel.android.net.request
import kotlinx.serialization.json.Json
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.reflect.KClass

/**
 * [TorlatroAuth] over the OAuth 2 authorization code flow with PKCE against the services of the
 * configured [BackendEnvironment]: `OAUTH2_SERVICE` (`/authorize` in the browser, `/token`,
 * `/token/revoke`, `/token/one-time`) and `API` (`/resources/user-config`).
 */
internal class TorlatroAuthImpl(private val services: TorlatroAuthServices) : TorlatroAuth, Loggable {

    override val logger: Logger get() = services.logger
    override val logTag = "TorlatroAuth"

    /**
     * Copy-on-write sets let listeners register or leave while an update iterates over them;
     * adding the same lambda twice keeps it once.
     */
    private val authStateListeners = CopyOnWriteArraySet<(AuthState) -> Unit>()
    private val userConfigListeners = CopyOnWriteArraySet<(UserConfig?) -> Unit>()
    private val restoredTaskListeners = CopyOnWriteArraySet<(RestoredAuthTaskResultInfo) -> Unit>()

    /** The callers of the browser tasks started by this process. */
    private val browserTaskCallbacks = ConcurrentHashMap<String, (Result<AuthData, Throwable>) -> Unit>()

    /**
     * Starts from services.tokens, and every write below also goes back there; volatile makes
     * writes from executor threads visible to callers.
     */
    @Volatile
    private var tokens: OAuthTokens? = services.tokens

    /**
     * Cache for getUserConfig and syncUserConfig; null until the first fetch and after logout.
     */
    @Volatile
    private var userConfig: UserConfig? = null

    @Volatile
    private var authState = AuthState.INITIALIZING

    /**
     * Registering first lets OAuthActivity locate this instance; the starting state depends only
     * on whether tokens exist, not on whether they are still valid.
     */
    init {
        ServiceLocator.register(TorlatroAuthImpl::class.java, this)
        updateAuthState(if (tokens != null) AuthState.LOGGED_IN else AuthState.LOGGED_OUT)
        if (services.configuration.autoInitSync) initSync()
    }

    /**
     * Listeners run on the calling thread, which may be an executor thread.
     */
    private fun updateAuthState(state: AuthState) {
        authState = state
        authStateListeners.forEach { it(state) }
    }

    private fun updateUserConfig(config: UserConfig?) {
        userConfig = config
        userConfigListeners.forEach { it(config) }
    }

    /**
     * A new listener is told the current state at once; user-config listeners get no such first
     * call.
     */
    override fun registerAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        authStateListeners += listener
        listener(authState)
    }

    override fun unregisterAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        authStateListeners -= listener
    }

    override fun registerRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit) {
        restoredTaskListeners += onResult
    }

    override fun unregisterRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit) {
        restoredTaskListeners -= onResult
    }

    override fun registerUserConfigUpdateListener(listener: (UserConfig?) -> Unit) {
        userConfigListeners += listener
    }

    override fun unregisterUserConfigUpdateListener(listener: (UserConfig?) -> Unit) {
        userConfigListeners -= listener
    }

    /**
     * Expired tokens still count as logged in.
     */
    override fun isLoggedIn(): Boolean = tokens != null

    @Deprecated("")
    override fun isNativeLogin(): Boolean = false

    override fun login(loginSpec: LoginSpec, onResult: (Result<AuthData, Throwable>) -> Unit) {
        when (loginSpec) {
            is OAuthBrowserLoginSpec -> startBrowserTask(
                loginSpec,
                loginSpec.username?.let { listOf("login_hint" to it) } ?: emptyList(),
                onResult
            )
            is TokenLoginSpec -> {
                // Token logins use the given tokens as they are, else exchange the refresh token;
                // with neither, requireNotNull throws inside the executor and the login fails
                // through onLoginFailed.
                updateAuthState(AuthState.LOGGING_IN)
                services.executor.execute({
                    completeLogin(loginSpec.tokens ?: requestTokens(GrantType.TOKEN, emptyList(),
                        "refresh_token" to requireNotNull(loginSpec.refreshToken) { "No refresh token to log in with" }))
                }, { data: AuthData -> onResult(data.asSuccess()) }, { onLoginFailed(it, onResult) })
            }
        }
    }

    override fun verify(verifySpec: VerifySpec, onResult: (Result<AuthData, Throwable>) -> Unit) {
        val current = tokens
        if (current == null) {
            onResult(IllegalStateException("Not logged in").asFailure())
            return
        }
        // Forces a fresh login prompt and asks for both granted and requested scopes: granted [a,
        // b] and requested [b, c] give [a, b, c].
        startBrowserTask(verifySpec, listOf("prompt" to "login"), onResult, (current.scopes + verifySpec.scopes).distinct())
    }

    override fun prepare(browserAuthTaskSpec: BrowserAuthTaskSpec) {
        // Hands the authorize URL to the launcher; endpoint throws when OAUTH2_SERVICE has no
        // entry.
        services.webLauncher.prepare(Uri.parse(endpoint(OAUTH2_SERVICE, "/authorize").url))
    }

    private fun startBrowserTask(
        spec: BrowserAuthTaskSpec,
        parameters: List<Pair<String, String>>,
        onResult: (Result<AuthData, Throwable>) -> Unit,
        scopes: List<String> = spec.scopes
    ) {
        // Each task gets a random id and two tokens from randomToken, which serve as the state and
        // the PKCE code verifier.
        val task = BrowserTask(UUID.randomUUID().toString(), randomToken(), randomToken(), scopes)
        // A failure to build the URL, such as a missing service, is reported to onResult at once,
        // before any task is stored or the state changes.
        val uri = try {
            val builder = HttpUrl.Builder(endpoint(OAUTH2_SERVICE, "/authorize"))
                .queryParam("response_type", "code")
                .queryParam("client_id", services.environment.clientId)
                .queryParam("redirect_uri", services.configuration.redirectUrl)
                .queryParam("scope", scopes.joinToString(" "))
                .queryParam("state", task.state)
                .queryParam("code_challenge", codeChallenge(task.codeVerifier))
                .queryParam("code_challenge_method", "S256")
            // Extra parameters, such as login_hint or prompt, follow the standard ones.
            parameters.forEach { (name, value) -> builder.queryParam(name, value) }
            Uri.parse(builder.build().url)
        } catch (e: Exception) {
            onResult(e.asFailure())
            return
        }
        // Only one task is pending: a newer one replaces it, so a redirect carrying the older
        // state is then ignored.
        services.browserTask = task
        browserTaskCallbacks[task.id] = onResult
        // Only a logged-out session moves to LOGGING_IN; a verification while logged in keeps
        // LOGGED_IN.
        if (authState == AuthState.LOGGED_OUT) updateAuthState(AuthState.LOGGING_IN)
        services.webLauncher.launchContainerActivity(spec.activity, uri, task.id, spec.toolbarColor)
    }

    /**
     * The browser came back to the redirect URL: exchanges the code for tokens and finishes the task
     * that the `state` parameter names.
     */
    internal fun onBrowserRedirect(uri: Uri) {
        // The redirect's state parameter must match the pending task; otherwise the redirect is
        // logged and dropped, and no callback runs.
        val task = services.browserTask?.takeIf { it.state == uri.getQueryParameter("state") }
        if (task == null) {
            warn("Redirect for no pending login: ${uri.path}")
            return
        }
        // Cleared before the exchange, so a repeated redirect with the same state finds no task.
        services.browserTask = null
        val callback = browserTaskCallbacks.remove(task.id)
        // No callback means this process didn't start the task; the result then goes to the
        // restored-task listeners.
        val deliver: (Result<AuthData, Throwable>) -> Unit = { result ->
            callback?.invoke(result) ?: restoredTaskListeners.forEach { it(RestoredAuthTaskResultInfo(task.id, result)) }
        }
        services.executor.execute({
            // An error parameter wins over a code; both this and a missing code throw inside the
            // executor and end in onLoginFailed.
            uri.getQueryParameter("error")?.let { throw IllegalStateException("Authorization refused: $it") }
            val code = requireNotNull(uri.getQueryParameter("code")) { "No authorization code in the redirect" }
            completeLogin(
                requestTokens(
                    GrantType.AUTHORIZATION_CODE,
                    task.scopes,
                    "code" to code,
                    "redirect_uri" to services.configuration.redirectUrl,
                    "code_verifier" to task.codeVerifier
                )
            )
        }, { data: AuthData -> deliver(data.asSuccess()) }, { onLoginFailed(it, deliver) })
    }

    /**
     * The browser was left without coming back to the redirect URL.
     */
    internal fun cancelBrowserTask(taskId: String, cause: Throwable = CancellationException("Login cancelled")) {
        // A cancel for a task already delivered finds no callback and does nothing more.
        if (services.browserTask?.id == taskId) services.browserTask = null
        browserTaskCallbacks.remove(taskId)?.let { onLoginFailed(cause, it) }
    }

    private fun onLoginFailed(throwable: Throwable, onResult: (Result<AuthData, Throwable>) -> Unit) {
        warn("Login failed", throwable)
        // Only a login in progress falls back: to LOGGED_IN when tokens are still held, else to
        // LOGGED_OUT.
        if (authState == AuthState.LOGGING_IN) updateAuthState(if (tokens != null) AuthState.LOGGED_IN else AuthState.LOGGED_OUT)
        onResult(throwable.asFailure())
    }

    /**
     * Fetches the user config with the new tokens and keeps both.
     */
    private fun completeLogin(newTokens: OAuthTokens): AuthData {
        // The config is fetched before the tokens are kept, so a failed fetch leaves the earlier
        // session untouched.
        val config = fetchUserConfig(requireNotNull(newTokens.accessToken))
        tokens = newTokens
        services.tokens = newTokens
        // Config listeners hear of the new config before state listeners hear LOGGED_IN.
        updateUserConfig(config)
        updateAuthState(AuthState.LOGGED_IN)
        return AuthData(newTokens, config)
    }

    private fun requestTokens(grantType: GrantType, scopes: List<String>, vararg fields: Pair<String, String>): OAuthTokens {
        val response = execute(request {
            setUrl(endpoint(OAUTH2_SERVICE, "/token"))
            setMethod(HttpMethod.POST)
            formUrlEncodedBody {
                field {
                    name = "grant_type"
                    value = grantType.value
                }
                field {
                    name = "client_id"
                    value = services.environment.clientId
                }
                fields.forEach { (fieldName, fieldValue) ->
                    field {
                        name = fieldName
                        value = fieldValue
                    }
                }
            }
        }, TokenResponse::class)
        // For a refresh grant, 400 or 401 means the refresh token was rejected; other errors are
        // thrown by successBody.
        if (grantType == GrantType.TOKEN && response.code in 400..401) {
            throw InvalidRefreshTokenException(response.errorBody)
        }
        val body = response.successBody()
        // A response without a refresh token keeps the one sent; expiry is now plus expiresIn
        // seconds, so 3600 gives one hour and a missing value expires at once; the space-separated
        // scope drops empty parts and falls back to the requested scopes.
        return OAuthTokens(
            body.accessToken,
            body.refreshToken ?: fields.firstOrNull { it.first == "refresh_token" }?.second,
            Date(System.currentTimeMillis() + (body.expiresIn ?: 0) * 1000),
            body.scope?.split(" ")?.filter { it.isNotEmpty() } ?: scopes
        )
    }

    /**
     * Synchronized with endSession, so concurrent refreshes run one at a time.
     */
    @Synchronized
    override fun refreshAccessToken(): Result<OAuthTokens, Throwable> = runCatchingToResult {
        // A missing session or refresh token fails without ending the session; only a token that
        // the backend rejects ends it.
        val current = tokens ?: throw IllegalStateException("Not logged in")
        val refreshToken = current.refreshToken ?: throw InvalidRefreshTokenException("No refresh token")
        try {
            requestTokens(GrantType.TOKEN, current.scopes, "refresh_token" to refreshToken)
        } catch (e: InvalidRefreshTokenException) {
            // Ends the session so listeners see LOGGED_OUT, then passes the error on.
            endSession()
            throw e
        }
    }.onSuccess {
        tokens = it
        services.tokens = it
    }

    override fun refreshAccessTokenAsync(onComplete: (Result<OAuthTokens, Throwable>) -> Unit) =
        services.executor.execute({ refreshAccessToken() }, onComplete)

    /**
     * The access token when the session holds [scopes] (exactly them when [exact]), refreshed when
     * it has expired.
     */
    override fun getAccessTokenOrNull(scopes: Array<String>, exact: Boolean): String? {
        val current = tokens ?: return null
        val granted = current.scopes.toSet()
        // Granted {a, b} passes a request for [a] unless exact, which needs the same set; an empty
        // request passes any session when not exact.
        if (if (exact) granted != scopes.toSet() else !granted.containsAll(scopes.toList())) return null
        // Still-valid tokens are returned as they are; otherwise the refresh blocks the calling
        // thread, and its failure gives null.
        if (current.expirationDate.after(Date())) return current.accessToken
        return refreshAccessToken().getOrNull()?.accessToken
    }

    override fun getAccessTokenOrNullAsync(scopes: Array<String>, exact: Boolean, onComplete: (String?) -> Unit) =
        services.executor.execute({ getAccessTokenOrNull(scopes, exact) }, onComplete)

    override fun getRefreshTokenOrNull(): String? = tokens?.refreshToken

    override fun getRefreshTokenOrNullAsync(onComplete: (String?) -> Unit) =
        services.executor.execute({ getRefreshTokenOrNull() }, onComplete)

    /**
     * Revokes the refresh token at the backend and forgets the session; the session ends even when
     * the backend can't be reached.
     */
    override fun logout(): Result<Unit, Throwable> {
        // Read before the state change; without a refresh token no revoke request is sent.
        val refreshToken = tokens?.refreshToken
        updateAuthState(AuthState.LOGGING_OUT)
        if (refreshToken != null) {
            // A failed revoke is only logged; the session ends regardless, and the result is
            // always Success.
            runCatchingToResult {
                execute(request {
                    setUrl(endpoint(OAUTH2_SERVICE, "/token/revoke"))
                    setMethod(HttpMethod.POST)
                    formUrlEncodedBody {
                        field {
                            name = "token"
                            value = refreshToken
                        }
                        field {
                            name = "client_id"
                            value = services.environment.clientId
                        }
                    }
                }).successBody()
            }.let { if (it is Failure) warn("Revoking the refresh token failed", it.error) }
        }
        endSession()
        return Unit.asSuccess()
    }

    override fun logoutAsync(onComplete: (Result<Unit, Throwable>) -> Unit) =
        services.executor.execute({ logout() }, onComplete)

    /**
     * Clears the tokens in memory and in services, tells config listeners null, then sets
     * LOGGED_OUT.
     */
    @Synchronized
    private fun endSession() {
        tokens = null
        services.tokens = null
        updateUserConfig(null)
        updateAuthState(AuthState.LOGGED_OUT)
    }

    /**
     * Looks the service up by name in the environment; an unknown name is a Failure, not an
     * exception.
     */
    override fun getServiceUrls(service: String): Result<ServiceUrls, Throwable> =
        services.environment.serviceUrls[service]?.asSuccess()
            ?: IllegalArgumentException("No URL for service $service").asFailure()

    override fun getServiceUrlsAsync(service: String, onComplete: (Result<ServiceUrls, Throwable>) -> Unit) =
        services.executor.execute({ getServiceUrls(service) }, onComplete)

    /**
     * Uses the cached config, else fetches it on the calling thread and caches it.
     */
    override fun getUserConfig(): Result<UserConfig, Throwable> =
        userConfig?.asSuccess() ?: runCatchingToResult { fetchAndKeepUserConfig() }

    override fun getUserConfigAsync(onResult: (Result<UserConfig, Throwable>) -> Unit) = syncUserConfig(false, onResult)

    /**
     * force skips the cache and always refetches; errors reach onResult as a Failure.
     */
    override fun syncUserConfig(force: Boolean, onResult: (Result<UserConfig, Throwable>) -> Unit) =
        services.executor.execute({
            userConfig?.takeUnless { force } ?: fetchAndKeepUserConfig()
        }, { config: UserConfig -> onResult(config.asSuccess()) }, { onResult(it.asFailure()) })

    /**
     * Does nothing when logged out; a failed sync is only logged.
     */
    override fun initSync() {
        if (isLoggedIn()) syncUserConfig(false) { if (it is Failure) warn("User config sync failed", it.error) }
    }

    private fun fetchAndKeepUserConfig(): UserConfig {
        // An empty scope list passes any session, refreshing an expired token first.
        val accessToken = getAccessTokenOrNull(emptyArray()) ?: throw IllegalStateException("Not logged in")
        return fetchUserConfig(accessToken).also { updateUserConfig(it) }
    }

    private fun fetchUserConfig(accessToken: String): UserConfig {
        // Fetches the config with the access token as a bearer header.
        val body = execute(request {
            setUrl(endpoint(API_SERVICE, "/resources/user-config"))
            authorization(accessToken)
        }).successBody()
        // Unknown JSON fields are ignored; a missing payload throws with the response message.
        val shadow = userConfigJson.decodeFromString(UserConfigJsonShadow.serializer(), body)
        val payload = shadow.payload ?: throw IllegalStateException("No user config: ${shadow.responseMessage}")
        return UserConfigMapper().map(payload)
    }

    override fun getOneTimeToken(): Result<String, Throwable> = runCatchingToResult {
        // Needs a valid access token, refreshed when needed, and exchanges it for a one-time
        // token.
        val accessToken = getAccessTokenOrNull(emptyArray()) ?: throw IllegalStateException("Not logged in")
        execute(request {
            setUrl(endpoint(OAUTH2_SERVICE, "/token/one-time"))
            setMethod(HttpMethod.POST)
            authorization(accessToken)
            formUrlEncodedBody {
                field {
                    name = "client_id"
                    value = services.environment.clientId
                }
            }
        }, OneTimeTokenResponse::class).successBody().oneTimeToken
    }

    override fun getOneTimeTokenAsync(onResult: (Result<String, Throwable>) -> Unit) =
        services.executor.execute({ getOneTimeToken() }, onResult)

    override fun getClientInfo(): ClientInfo {
        val context = services.context
        // An app version that can't be read becomes empty, as do missing build values and device
        // id.
        val appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
        return ClientInfo(
            deviceName = Build.MANUFACTURER.orEmpty(),
            deviceModel = Build.MODEL.orEmpty(),
            devicePlatform = "ANDROID",
            deviceLocale = Locale.getDefault().toString(),
            deviceIdiom = "PHONE",
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            appVersion = appVersion,
            appLanguage = services.configuration.appLocale.language,
            uniqueDeviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        )
    }

    private fun Request.Builder.authorization(accessToken: String) = header {
        name = "Authorization"
        value = "Bearer $accessToken"
    }

    private fun execute(request: Request): Response<String> = services.httpClient.executeRequest(request)

    private fun <T : Any> execute(request: Request, type: KClass<T>): Response<T> = services.httpClient.executeRequest(request, type)

    /**
     * Non-success responses throw their own exception; a success with no body throws
     * IllegalArgumentException.
     */
    private fun <T> Response<T>.successBody(): T = if (isSuccessful) requireNotNull(body) { "Empty response body" } else throw toException()

    /**
     * Uses the service's first URL with its trailing slash dropped, so base x/ with /token gives
     * x/token; an unknown service throws.
     */
    private fun endpoint(service: String, path: String): HttpUrl = when (val urls = getServiceUrls(service)) {
        is Success -> HttpUrl.parse(urls.value.urls.first().url.trimEnd('/') + path)
        is Failure -> throw urls.error
    }

    /**
     * 32 bytes from SecureRandom, encoded with toBase64.
     */
    private fun randomToken(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }.toBase64()

    /**
     * The PKCE S256 challenge: the SHA-256 of the verifier's ASCII bytes, encoded the same way as
     * the tokens.
     */
    private fun codeChallenge(verifier: String): String =
        MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)).toBase64()

    private companion object {
        const val OAUTH2_SERVICE = "OAUTH2_SERVICE"
        const val API_SERVICE = "API"
        // Tolerates extra fields, so added backend fields don't break decoding.
        val userConfigJson = Json { ignoreUnknownKeys = true }
    }
}
