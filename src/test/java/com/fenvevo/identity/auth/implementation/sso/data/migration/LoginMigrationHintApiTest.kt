/*
 * Checks the request LoginMigrationHintApi sends, against a JDK HttpServer on a free local port.
 * The handler records the method, path and Authorization header, then the body, and answers with a
 * fixed JSON hint. Retrofit decodes that hint through the base Moshi.
 */
package com.fenvevo.identity.auth.implementation.sso.data.migration

import com.fenvevo.base.network.di.HiltBaseMoshiModule
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class LoginMigrationHintApiTest {

    @Test
    fun hintIsRequestedWithTheTokenAndCredentials() {
        val received = mutableListOf<String>()
        // Port 0 lets the system pick a free port; a backlog of 0 takes the default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                received += "${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("Authorization")}"
                received += exchange.requestBody.readBytes().decodeToString()
                val body = """{"hint":"sso"}""".toByteArray()
                // The exact length is sent, so the client knows where the body ends.
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val api = Retrofit.Builder()
                .baseUrl("http://127.0.0.1:${server.address.port}/")
                .client(OkHttpClient())
                .addConverterFactory(MoshiConverterFactory.create(HiltBaseMoshiModule.provideBaseMoshi()))
                .build()
                .create(LoginMigrationHintApi::class.java)

            // The API call is a suspend function, so it runs inside runBlocking.
            val response = runBlocking { api.requestAuthenticationHint("Bearer t0k3n", PreAuthRequest("ann@example.com", "secret")) }

            assertEquals("sso", response.body()?.hint)
            assertEquals("POST /api/v1/compat/preauth Bearer t0k3n", received[0])
            assertEquals("""{"username":"ann@example.com","password":"secret"}""", received[1])
        } finally {
            // In finally, so the server stops even when an assert fails.
            server.stop(0)
        }
    }
}
