/*
 * Runs JsonRpcHttpReaderClient.doJSONRequest against a JDK HttpServer bound to loopback on a port
 * the OS picks, and records each request's path, body and three headers. The handler reads the
 * mutable status and answer fields on every exchange, so a test changes them between calls to
 * script the next reply. The checks cover the request's shape: service path, raw JSON body,
 * authorization, content type and the checkout id header. They also cover how a status of 515, a
 * body without the jsonrpc envelope and an unreachable server each surface as JsonRpcException.
 */
package com.fenvevo.merchant.reader.jsonRpcUtilities

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fenvevo.base.common.config.AppConfigProvider
import com.fenvevo.base.common.config.BuildConfiguration
import com.fenvevo.base.common.config.model.DeviceInformation
import com.fenvevo.base.common.environment.EnvironmentProvider
import com.fenvevo.base.common.environment.EnvironmentStorage
import com.fenvevo.base.common.storage.PreferenceStorageBuilder
import com.fenvevo.merchant.reader.models.OrderModel
import com.fenvevo.merchant.reader.monitoring.cube.JsonRpcLoggerStub
import com.fenvevo.merchant.reader.monitoring.reader.stub.ReaderObservabilityAdapterStub
import com.fenvevo.merchant.reader.tracking.stub.AnalyticsTrackerStub
import com.fenvevo.merchant.reader.util.Utils
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonRpcHttpReaderClientTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Each entry pairs "path body" with the captured header values. Headers.getFirst gives null
     * for a header the client did not send, so a missing header shows up as a null value.
     */
    private val requests = mutableListOf<Pair<String, Map<String, String?>>>()

    private var status = 200

    private var answer = """{"jsonrpc":"2.0","result":{"merchant_code":"M1"},"id":1}"""

    /**
     * Port 0 lets the OS choose a free port, which url reads back. JUnit builds a new test
     * instance per test method, so every test starts its own server here.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val headers = listOf("Authorization", "Content-Type", "X-Transaction-Id").associateWith { exchange.requestHeaders.getFirst(it) }
            // The path and the decoded body are joined with one space, which is the exact string
            // the first test compares against.
            requests += exchange.requestURI.path + " " + exchange.requestBody.readBytes().decodeToString() to headers
            val body = answer.toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    private val url = "http://127.0.0.1:${server.address.port}/"

    /**
     * Utils.init runs before every construction. Each call returns a new client set up as a
     * production build, with the fifth configuration flag true.
     */
    private fun client(): JsonRpcHttpReaderClient {
        Utils.init(context)
        val configProvider = AppConfigProvider(BuildConfiguration("com.altavo", false, false, "production", true, false))
        return JsonRpcHttpReaderClient(
            AnalyticsTrackerStub(),
            ReaderObservabilityAdapterStub(),
            JsonRpcLoggerStub(),
            OkHttpClient(),
            DeviceInformation.create(context, "device-1"),
            EnvironmentProvider(context, configProvider, EnvironmentStorage(PreferenceStorageBuilder(context))),
        )
    }

    @After
    fun stop() {
        server.stop(0)
        // OrderModel is a process-wide singleton, so the transaction id set by one test is cleared
        // before the next one runs.
        OrderModel.Instance().clearOrderPad()
    }

    @Test
    fun aCallIsPostedToItsServiceWithTheSessionAndTheCheckoutReference() {
        // The client is expected to copy this id from the shared OrderModel into the
        // X-Transaction-Id header.
        OrderModel.Instance().clientUniqueTransactionId = "checkout-7"
        val request = JSONObject().put("method", "getMerchant")

        // The host argument becomes the path under url, so "merchant" is posted to /merchant.
        val response = client().doJSONRequest(request, "merchant", "getMerchant", url, "Bearer t0k3n")

        assertEquals("M1", response.getJSONObject("result").getString("merchant_code"))
        val (call, headers) = requests.single()
        // The body arrives exactly as the JSONObject serialises, with no envelope added by the
        // client.
        assertEquals("/merchant {\"method\":\"getMerchant\"}", call)
        assertEquals("Bearer t0k3n", headers["Authorization"])
        assertEquals("application/json; charset=utf-8", headers["Content-Type"])
        assertEquals("checkout-7", headers["X-Transaction-Id"])
    }

    @Test
    fun aMaintenanceOrAnAnswerThatIsNoJsonRpcResultFails() {
        // The status is set before the call because the handler reads it on each exchange. The
        // exception must carry the HTTP status as its errorCode.
        status = 515
        val maintenance = assertThrows(JsonRpcException::class.java) { client().doJSONRequest(JSONObject(), "payment", "checkout", url, null) }
        assertEquals(515, maintenance.errorCode)

        status = 200
        // A 200 reply whose JSON has a result but no jsonrpc or id field must still be rejected,
        // with the generic unexpected-response message.
        answer = """{"result": 5}"""
        val unexpected = assertThrows(JsonRpcException::class.java) { client().doJSONRequest(JSONObject(), "payment", "checkout", url, null) }
        assertEquals("The server sent an unexpected response.", unexpected.message)

        // With the listener stopped, the connection fails before any HTTP exchange, and the client
        // is expected to flag this through isIOException.
        server.stop(0)
        val offline = assertThrows(JsonRpcException::class.java) { client().doJSONRequest(JSONObject(), "payment", "checkout", url, null) }
        assertEquals(true, offline.isIOException)
    }
}
