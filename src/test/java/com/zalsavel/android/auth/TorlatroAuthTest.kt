/*
 * Drives TorlatroAuthImpl end to end against a local sign-in server through browser logins, token
 * logins, refresh, restore after a restart and logout. Each test builds fresh instances with
 * newAuth, which points the OAuth and API service URLs at the server. The server starts out
 * holding refresh token R0, and each token leaves its set once it is used or revoked. Browser
 * flows go through startBrowserLogin, which captures the OAuthActivity holder and the login page
 * it opens. redirect then fetches that page without following redirects, and turns the Location
 * header into the intent the browser would deliver back. Callbacks arrive on the main looper, so
 * await idles it between polls.
 */
package com.zalsavel.android.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.torlatro.android.entities.UserConfig
import com.zalsavel.android.auth.dto.decodeAsJwtOrNull
import com.zalsavel.android.auth.exceptions.InvalidRefreshTokenException
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.net.HttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import signin.standin.SignInServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

@RunWith(RobolectricTestRunner::class)
class TorlatroAuthTest {

    /**
     * R0 is the only refresh token the server accepts at first, and the token-login tests log in
     * with it.
     */
    private val server = SignInServer().apply { refreshTokens += "R0" }
    /**
     * A plain activity records the intents it starts, so the OAuthActivity intent can be read back
     * from its shadow.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun stopBackend() = server.close()

    /**
     * autoInitSync goes straight into the configuration; only the restart test sets it to true,
     * before it reads the stored session back.
     */
    private fun newAuth(autoInitSync: Boolean = false): TorlatroAuthImpl {
        val environment = BackendEnvironment(
            "client-1",
            mapOf(
                "OAUTH2_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("${server.baseUrl}/oauth"))),
                "API" to ServiceUrls.create(listOf(HttpUrl.parse("${server.baseUrl}/api/")))
            )
        )
        // Every instance gets the same context and app name, so a second instance sees the session
        // a first one stored.
        return TorlatroAuthImpl(
            TorlatroAuthServices(
                TorlatroAuth.Configuration.builder()
                    .setContext(ApplicationProvider.getApplicationContext())
                    .setAppName("test")
                    .setRedirectUrl(REDIRECT)
                    .setBackendEnvironment(environment)
                    .setAutoInitSync(autoInitSync)
                    .build()
            )
        )
    }

    /**
     * Polls up to 1000 times, which gives about ten seconds at 10 ms per sleep. Each pass idles
     * the main looper first, so callbacks posted there run before the check. It returns the first
     * non-null value and otherwise fails with AssertionError.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("No result")
    }

    /** Starts a browser login and returns the holder activity and the login page it opened. */
    private fun startBrowserLogin(auth: TorlatroAuth, onResult: (Result<AuthData, Throwable>) -> Unit) =
        auth.login(OAuthBrowserLoginSpec.builder().setActivity(activity).setUsername("kim@example.com").addScopes("READ:PAYMENT").build(), onResult)
            .let { Robolectric.buildActivity(OAuthActivity::class.java, shadowOf(activity).nextStartedActivity).setup() }
            .let { holder -> holder to shadowOf(holder.get()).nextStartedActivity.data!! }

    /** The browser at the login page: the sign-in server's redirect back to the app. */
    private fun redirect(loginPage: Uri): Intent {
        val page = URL(loginPage.toString()).openConnection() as HttpURLConnection
        // If the connection followed the redirect it would try to open the app scheme, while the
        // Location header is exactly what the browser hands back.
        page.instanceFollowRedirects = false
        return Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
    }

    @Test
    fun `logs in through the browser and its return with the code flow`() {
        val auth = newAuth()
        val states = mutableListOf<AuthState>()
        auth.registerAuthStateUpdateListener { states += it }
        var result: Result<AuthData, Throwable>? = null
        val (holder, loginPage) = startBrowserLogin(auth) { result = it }

        // the server takes the code once, for the PKCE verifier of this login
        holder.newIntent(redirect(loginPage))

        // The cast to Success fails the test if the login ended in a Failure.
        val data = (await { result } as Success).value
        assertEquals("/oauth/authorize", loginPage.path)
        assertEquals("client-1", loginPage.getQueryParameter("client_id"))
        assertEquals("kim@example.com", loginPage.getQueryParameter("login_hint"))
        // The server saw these requests in order: the authorize page, the code exchange, and then
        // the user config fetched through the API base URL.
        assertEquals(listOf("/oauth/authorize", "/oauth/token", "/api/resources/user-config"), server.requests.toList())
        assertEquals("user-1", data.tokens.accessToken?.decodeAsJwtOrNull()?.subject)
        assertEquals("user-1", data.userConfig.userInfo.userUUID)
        // The listener is registered before login, and its first entry is LOGGED_OUT.
        assertEquals(listOf(AuthState.LOGGED_OUT, AuthState.LOGGING_IN, AuthState.LOGGED_IN), states)
        assertTrue(auth.isLoggedIn())
        assertTrue(holder.get().isFinishing)
    }

    @Test
    fun `cancels the login when the browser is left without the redirect`() {
        val auth = newAuth()
        var result: Result<AuthData, Throwable>? = null
        val (holder, _) = startBrowserLogin(auth) { result = it }

        // Pausing and resuming the holder without a new intent is how a return from the browser
        // without a redirect looks, and the login ends with a CancellationException.
        holder.pause().resume()

        assertTrue((await { result } as Failure).error is CancellationException)
        assertFalse(auth.isLoggedIn())
        assertTrue(holder.get().isFinishing)
    }

    @Test
    fun `cancels the login when the holder is recreated while the browser is open`() {
        var result: Result<AuthData, Throwable>? = null
        val (holder, _) = startBrowserLogin(newAuth()) { result = it }

        // A recreated holder cancels the pending login, and it still finishes itself.
        holder.recreate()

        assertTrue((await { result } as Failure).error is CancellationException)
        assertTrue(holder.get().isFinishing)
    }

    @Test
    fun `finishes a browser login whose caller is gone after a restart`() {
        // The first instance's callback must never run; the result has to reach the restarted
        // instance's restored-task listener instead.
        val (_, loginPage) = startBrowserLogin(newAuth()) { throw AssertionError("The old process is gone") }
        val restarted = newAuth()
        var restored: RestoredAuthTaskResultInfo? = null
        restarted.registerRestoredAuthTaskResultListener { restored = it }

        // A new OAuthActivity is started straight from the redirect intent, with no holder left
        // from the first login.
        Robolectric.buildActivity(OAuthActivity::class.java, redirect(loginPage)).setup()

        assertTrue(await { restored }.result is Success)
        assertTrue(restarted.isLoggedIn())
    }

    @Test
    fun `refreshes expired tokens, keeps the session over a restart and logs out`() {
        val auth = newAuth()
        var result: Result<AuthData, Throwable>? = null
        // A lifetime of 0 makes the issued access token expired at once, so the next token request
        // has to refresh it.
        server.tokenLifetime = 0
        auth.login(TokenLoginSpec.builder().setRefreshToken("R0").build()) { result = it }
        val expired = (await { result } as Success).value.tokens.accessToken
        server.tokenLifetime = 3600

        // This call refreshes the token. Because the lifetime is back at 3600, the repeated call
        // returns the same token.
        val refreshed = auth.getAccessTokenOrNull(arrayOf("READ:PAYMENT"))
        assertNotEquals(expired, refreshed)
        assertEquals(refreshed, auth.getAccessTokenOrNull(arrayOf("READ:PAYMENT")))
        // A scope the session doesn't hold yields null rather than a token.
        assertNull(auth.getAccessTokenOrNull(arrayOf("WRITE:REFUND")))
        // A second instance over the stored session, as after a process restart.
        val restarted = newAuth(autoInitSync = true)
        var config: UserConfig? = null
        restarted.getUserConfigAsync { config = (it as Success).value }
        val configs = mutableListOf<UserConfig?>()
        restarted.registerUserConfigUpdateListener { configs += it }

        assertEquals("user-1", await { config }.userInfo.userUUID)
        assertEquals(Success(Unit), restarted.logout())
        assertFalse(restarted.isLoggedIn())
        // Logout pushes null to the user config listeners.
        assertNull(configs.last())
        // each refresh token was used once, and the logout revoked the last
        assertEquals(listOf("/oauth/token", "/oauth/token", "/oauth/token/revoke"), server.requests.filter { it.startsWith("/oauth") })
        assertTrue(server.refreshTokens.isEmpty())
    }

    @Test
    fun `ends the session when the backend refuses the refresh token`() {
        val auth = newAuth()
        var result: Result<AuthData, Throwable>? = null
        auth.login(TokenLoginSpec.builder().setRefreshToken("R0").build()) { result = it }
        await { result }
        // With its set emptied, the server refuses the stored refresh token.
        server.refreshTokens.clear()

        // The refusal surfaces as InvalidRefreshTokenException and also ends the session, so no
        // access token is handed out afterwards, for any scopes.
        assertTrue((auth.refreshAccessToken() as Failure).error is InvalidRefreshTokenException)
        assertFalse(auth.isLoggedIn())
        assertNull(auth.getAccessTokenOrNull(emptyArray()))
    }

    private companion object {
        const val REDIRECT = "com.altavo://oauth"
    }
}
