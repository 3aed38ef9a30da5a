package com.zalsavel.android.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class TorlatroAuthTest {

    /** A request the backend received: its path and its form fields or Authorization header. */
    class Call(val path: String, val form: Map<String, String>, val authorization: String?)

    private lateinit var server: HttpServer
    private val calls = LinkedBlockingQueue<Call>()
    private val tokenAnswers = LinkedBlockingQueue<Pair<Int, String>>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun startBackend() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { it.isNotEmpty() }
                .associate { field -> field.split("=").let { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it[1], "UTF-8") } }
            val path = exchange.requestURI.path
            calls += Call(path, form, exchange.requestHeaders.getFirst("Authorization"))
            when (path) {
                "/oauth/token" -> tokenAnswers.take().let { (code, body) -> answer(exchange, code, body) }
                "/api/resources/user-config" -> answer(exchange, 200, USER_CONFIG)
                else -> answer(exchange, 200, "")
            }
        }
        server.start()
    }

    @After
    fun stopBackend() = server.stop(0)

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
        exchange.close()
    }

    private fun newAuth(autoInitSync: Boolean = false): TorlatroAuthImpl {
        val base = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"
        val environment = BackendEnvironment(
            "client-1",
            mapOf(
                "OAUTH2_SERVICE" to ServiceUrls.create(listOf(HttpUrl.parse("$base/oauth"))),
                "API" to ServiceUrls.create(listOf(HttpUrl.parse("$base/api/")))
            )
        )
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

    private fun tokens(access: String, refresh: String, expiresIn: Int = 3600) =
        tokenAnswers.add(200 to """{"access_token":"$access","refresh_token":"$refresh","expires_in":$expiresIn,"scope":"READ:PAYMENT READ:USERINFO"}""")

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

    private fun redirect(loginPage: Uri) = Intent(Intent.ACTION_VIEW, Uri.parse("$REDIRECT?code=C1&state=${loginPage.getQueryParameter("state")}"))

    @Test
    fun `logs in through the browser and its return with the code flow`() {
        val auth = newAuth()
        val states = mutableListOf<AuthState>()
        auth.registerAuthStateUpdateListener { states += it }
        var result: Result<AuthData, Throwable>? = null
        val (holder, loginPage) = startBrowserLogin(auth) { result = it }
        tokens(JWT, "R1")

        holder.newIntent(redirect(loginPage))

        val data = (await { result } as Success).value
        assertEquals("/oauth/authorize", loginPage.path)
        assertEquals("client-1", loginPage.getQueryParameter("client_id"))
        assertEquals("kim@example.com", loginPage.getQueryParameter("login_hint"))
        val exchange = calls.take()
        assertEquals("authorization_code", exchange.form["grant_type"])
        assertEquals("C1", exchange.form["code"])
        assertEquals(REDIRECT, exchange.form["redirect_uri"])
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(exchange.form.getValue("code_verifier").toByteArray()))
        assertEquals(loginPage.getQueryParameter("code_challenge"), challenge)
        assertEquals("Bearer $JWT", calls.take().authorization)
        assertEquals("user-1", data.tokens.accessToken?.decodeAsJwtOrNull()?.subject)
        assertEquals("user-1", data.userConfig.userInfo.userUUID)
        assertEquals(listOf(AuthState.LOGGED_OUT, AuthState.LOGGING_IN, AuthState.LOGGED_IN), states)
        assertTrue(auth.isLoggedIn())
        assertTrue(holder.get().isFinishing)
    }

    @Test
    fun `cancels the login when the browser is left without the redirect`() {
        val auth = newAuth()
        var result: Result<AuthData, Throwable>? = null
        val (holder, _) = startBrowserLogin(auth) { result = it }

        holder.pause().resume()

        assertTrue((await { result } as Failure).error is CancellationException)
        assertFalse(auth.isLoggedIn())
        assertTrue(holder.get().isFinishing)
    }

    @Test
    fun `finishes a browser login whose caller is gone after a restart`() {
        val (_, loginPage) = startBrowserLogin(newAuth()) { throw AssertionError("The old process is gone") }
        val restarted = newAuth()
        var restored: RestoredAuthTaskResultInfo? = null
        restarted.registerRestoredAuthTaskResultListener { restored = it }
        tokens(JWT, "R1")

        Robolectric.buildActivity(OAuthActivity::class.java, redirect(loginPage)).setup()

        assertTrue(await { restored }.result is Success)
        assertTrue(restarted.isLoggedIn())
    }

    @Test
    fun `refreshes expired tokens, keeps the session over a restart and logs out`() {
        val auth = newAuth()
        var result: Result<AuthData, Throwable>? = null
        tokens("A1", "R1", expiresIn = 0)
        auth.login(TokenLoginSpec.builder().setRefreshToken("R0").build()) { result = it }
        assertTrue(await { result } is Success)
        tokens("A2", "R2")

        assertEquals("A2", auth.getAccessTokenOrNull(arrayOf("READ:PAYMENT")))
        assertNull(auth.getAccessTokenOrNull(arrayOf("WRITE:REFUND")))
        val restarted = newAuth(autoInitSync = true)
        var config: UserConfig? = null
        restarted.getUserConfigAsync { config = (it as Success).value }
        val configs = mutableListOf<UserConfig?>()
        restarted.registerUserConfigUpdateListener { configs += it }

        assertEquals("user-1", await { config }.userInfo.userUUID)
        assertEquals(Success(Unit), restarted.logout())
        assertFalse(restarted.isLoggedIn())
        assertNull(configs.last())
        assertEquals(
            listOf("R0", "R1", "R2"),
            calls.filter { it.path == "/oauth/token" || it.path == "/oauth/token/revoke" }.map { it.form["refresh_token"] ?: it.form["token"] }
        )
    }

    @Test
    fun `ends the session when the backend refuses the refresh token`() {
        val auth = newAuth()
        var result: Result<AuthData, Throwable>? = null
        tokens("A1", "R1")
        auth.login(TokenLoginSpec.builder().setRefreshToken("R0").build()) { result = it }
        await { result }
        tokenAnswers.add(400 to """{"error":"invalid_grant"}""")

        assertTrue((auth.refreshAccessToken() as Failure).error is InvalidRefreshTokenException)
        assertFalse(auth.isLoggedIn())
        assertNull(auth.getAccessTokenOrNull(emptyArray()))
    }

    private companion object {
        const val REDIRECT = "com.altavo://oauth"
        val JWT = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"user-1","exp":4102444800}""".toByteArray()) + ".sig"
        const val USER_CONFIG = """{"RESPONSE_CODE":0,"PAYLOAD":{"USER_INFO":{"TIME_ZONE_ID":"Europe/Stockholm","USER_UUID":"user-1",
            "ORGANIZATION_UUID":"org-1","CURRENCY":"SEK","COUNTRY_ID":"SE","TERMINAL_LOCALE":"sv_SE"},
            "USER_INFO_HASH":"h1","TRANSACTION_CONFIG_HASH":"h2","TRANSACTION_CONFIG":{}}}"""
    }
}
