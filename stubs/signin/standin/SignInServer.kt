package signin.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the payments SDK's sign-in server (a sign-in service that can't be had): OAuth 2 and
 * the merchant's user config, HTTP on loopback. Point the SDK environment's `OAUTH2_SERVICE` at
 * `[baseUrl]/oauth` and its `API` at `[baseUrl]/api/` (the app: login detail `SIGNINURL`, else
 * `@string/sign_in_url`); its `LOGGING_SERVICE` and `TRACKING` may go to `/herd` and `/gdp`.
 *
 * `GET /oauth/authorize` stands for the browser's login page: the merchant counts as signed in, and
 * it redirects to `redirect_uri` with the `state` and a new code, good once for that PKCE challenge.
 * `POST /oauth/token` hands out tokens for such a code (its verifier and redirect checked) or for a
 * refresh token it gave or was given in [refreshTokens]; anything else gets 400 `invalid_grant`.
 * `/oauth/token/revoke` drops a refresh token. The user config goes to any bearer; the logs and the
 * tracking take anything.
 *
 * Run on its own: `signin.standin.SignInServerKt [port]` (default 8470).
 */
class SignInServer(port: Int = 0) : Closeable {
    /** The OAuth scopes of the tokens it hands out, and their lifetime in seconds. */
    @Volatile
    var tokenScope = "READ:PAYMENT WRITE:PAYMENT READ:USERINFO"
    @Volatile
    var tokenLifetime = 3600
    @Volatile
    var userConfigStatus = 200
    @Volatile
    var herdStatus = 200

    /** The path of each request, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val refreshTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The codes not yet used: their PKCE challenge and redirect. */
    private val codes = ConcurrentHashMap<String, Pair<String, String>>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> serve(exchange) }
        start()
    }

    val baseUrl: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

    override fun close() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += path
        val form = fields(exchange.requestURI.rawQuery) + fields(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val (status, body) = when (path) {
            "/oauth/authorize" -> {
                val code = UUID.randomUUID().toString()
                // The code is issued without checking client_id, response_type or whether
                // redirect_uri is registered, all of which an OAuth 2 authorization endpoint
                // checks.
                codes[code] = form["code_challenge"].orEmpty() to form["redirect_uri"].orEmpty()
                val state = URLEncoder.encode(form["state"].orEmpty(), "UTF-8")
                exchange.responseHeaders.add("Location", "${form["redirect_uri"]}?code=$code&state=$state")
                302 to ""
            }
            "/oauth/token" -> token(form)
            "/oauth/token/revoke" -> 200.also { refreshTokens.remove(form["token"].orEmpty()) } to ""
            "/api/resources/user-config" -> userConfigStatus to USER_CONFIG
            "/herd" -> herdStatus to ""
            "/gdp" -> 200 to ""
            else -> 404 to ""
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
        exchange.close()
    }

    private fun token(form: Map<String, String>): Pair<Int, String> {
        // Any grant_type other than authorization_code, a missing one included, is handled as a
        // refresh, where OAuth 2 answers unsupported_grant_type. Client credentials are never
        // checked.
        val granted = when (form["grant_type"]) {
            "authorization_code" -> codes.remove(form["code"].orEmpty())?.let { (challenge, redirect) ->
                val verifier = form["code_verifier"].orEmpty().toByteArray()
                // The challenge is always checked as S256 and code_challenge_method is ignored,
                // whereas PKCE takes a challenge sent without a method as plain.
                challenge == Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier)) &&
                    redirect == form["redirect_uri"]
            } ?: false
            else -> refreshTokens.remove(form["refresh_token"].orEmpty())
        }
        if (!granted) return 400 to """{"error":"invalid_grant","error_description":"The code or refresh token is not valid"}"""
        val refresh = UUID.randomUUID().toString().also { refreshTokens += it }
        val claims = """{"sub":"user-1","jti":"${UUID.randomUUID()}","exp":${System.currentTimeMillis() / 1000 + tokenLifetime}}"""
        val access = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".sig"
        return 200 to """{"access_token":"$access","refresh_token":"$refresh","expires_in":$tokenLifetime,"scope":"$tokenScope"}"""
    }

    private fun fields(text: String?) = text.orEmpty().split("&").filter { it.contains("=") }
        .associate { field -> field.split("=", limit = 2).let { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it[1], "UTF-8") } }

    private companion object {
        const val USER_CONFIG = """{"RESPONSE_CODE":0,"PAYLOAD":{"USER_INFO":{"TIME_ZONE_ID":"Europe/Stockholm","USER_UUID":"user-1",
            "ORGANIZATION_UUID":"org-1","CURRENCY":"SEK","COUNTRY_ID":"SE","TERMINAL_LOCALE":"sv_SE",
            "FEATURES":["PAYPAL_QRC","VENMO_QRC"],"ORGANIZATION_SETTINGS":{"payPalQrcSettings":{"enabled":true,"checkoutEnabled":false},
            "venmoQrcSettings":{"enabled":true,"checkoutEnabled":true}}},
            "USER_INFO_HASH":"h1","TRANSACTION_CONFIG_HASH":"h2","TRANSACTION_CONFIG":{"PAYMENT_SESSION_MAX_IDLE_TIME_MS":3000,
            "CONFIG_BY_CURRENCY":{"SEK":{"PAYPAL":{"MIN_TRANSACTION_AMOUNT":100,"MAX_TRANSACTION_AMOUNT":1000000},
            "VENMO":{"MIN_TRANSACTION_AMOUNT":100,"MAX_TRANSACTION_AMOUNT":1000000}}}}}}"""
    }
}

fun main(args: Array<String>) {
    val server = SignInServer(args.firstOrNull()?.toInt() ?: 8470)
    println("Sign-in server stand-in at ${server.baseUrl}")
    Thread.currentThread().join()
}
