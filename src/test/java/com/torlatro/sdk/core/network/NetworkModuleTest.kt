/*
 * Runs NetworkModule against a local HTTP server that records each request's Authorization header,
 * its API-Version header and its body. The server answers with whatever status the test has set. A
 * ServiceProvider counts its lookups and resolves CARD_PAYMENT to the server's /mobile base. The
 * first test checks the headers and that a server error makes the client look up its URL again.
 * The second uses Robolectric's connectivity shadow to check that the module follows the default
 * network between start and stop.
 */
package com.torlatro.sdk.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpServer
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.core.auth.ServiceProvider
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.net.HttpUrl
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkModuleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val requests = LinkedBlockingQueue<String>()
    @Volatile
    private var status = 503

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/mobile/cardpayment/getconfig") { exchange ->
            requests += "${exchange.requestHeaders.getFirst("Authorization")} ${exchange.requestHeaders.getFirst("API-Version")} " +
                exchange.requestBody.readBytes().decodeToString()
            val body = """{"RESPONSE_CODE":200}""".toByteArray()
            // The same JSON body is sent whatever the status, 503 included.
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    private var lookups = 0
    private val serviceProvider = object : ServiceProvider {
        override fun getServiceUrls(service: String): Result<ServiceUrls> {
            lookups++
            assertEquals("CARD_PAYMENT", service)
            // The request path is added to this base, so "cardpayment/getconfig" reaches
            // /mobile/cardpayment/getconfig.
            return Result.success(ServiceUrls.create(listOf(HttpUrl.parse("http://127.0.0.1:${server.address.port}/mobile"))))
        }
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun clientsSendTheScopeTokenAndApiVersionAndAskForTheUrlAgainAfterAServerError() {
        // The token lambda turns Scope.Refund into "token-Refund", which the client sends as
        // "Bearer token-Refund".
        val module = NetworkModule(context, serviceProvider, { scope -> "token-$scope" })
        val client = module.createNetworkClient(Service.CardPayment, Scope.Refund)
        val codes = LinkedBlockingQueue<Int>()
        val callback = object : NetworkClient.Callback {
            // -1 marks a transport failure, apart from any HTTP code.
            override fun onFailure(e: IOException?) { codes += -1 }
            override fun onResponse(response: NetworkClient.Response) { codes += response.getCode() }
        }

        client.request("cardpayment/getconfig", """{"a":1}""", callback)
        // The 503 reaches onResponse as a code, not onFailure.
        assertEquals(503, codes.poll(10, TimeUnit.SECONDS))
        status = 200
        client.request("cardpayment/getconfig", """{"a":2}""", callback)
        assertEquals(200, codes.poll(10, TimeUnit.SECONDS))

        // Both requests carry API-Version 22 and the token of the client's scope.
        assertEquals(listOf("""Bearer token-Refund 22 {"a":1}""", """Bearer token-Refund 22 {"a":2}"""), requests.toList())
        // There are two lookups: the first request's, and a new one after the 503.
        assertEquals(2, lookups)
    }

    @Test
    fun connectionFollowsTheDefaultNetworkWhileStarted() {
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // The active network gets the internet capability and Wi-Fi transport, so the module reads
        // Connected once started.
        connectivity.setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        val module = NetworkModule(context, serviceProvider, { null })
        module.start()
        assertEquals(Connection.Connected, module.connection)

        val network = manager.activeNetwork!!
        connectivity.setDefaultNetworkActive(false)
        // Losing the network is simulated by calling onLost on every callback the module
        // registered.
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        assertEquals(Connection.Disconnected, module.connection)

        module.stop()
        // stop unregisters every callback that start registered.
        assertEquals(0, connectivity.networkCallbacks.size)
    }
}
