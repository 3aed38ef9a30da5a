/*
 * Runs AnalyticsManagerImpl against a local HTTP server with /herd and /gdp endpoints. It uses
 * real event storage and its own EventsLoop. An observer on the loop queues every Ready state, and
 * the test waits on that queue between dispatch rounds. The herd endpoint first refuses with 500.
 * The test checks that the gdp event arrives, that the refused herd event arrives after the next
 * startDispatching, and that accepted events are never sent again.
 */
package com.torlatro.sdk.analytics

import com.sun.net.httpserver.HttpServer
import com.torlatro.sdk.commons.state.stateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsDispatchTest {
    /**
     * The server's handler thread fills this queue, and the test thread reads it.
     */
    private val received = LinkedBlockingQueue<Pair<String, JSONObject>>()
    @Volatile
    private var herdStatus = 500

    /**
     * Port 0 asks the system for any free port, which is read back from the server's address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        listOf("herd", "gdp").forEach { path ->
            createContext("/$path") { exchange ->
                val body = exchange.requestBody.readBytes().decodeToString()
                // gdp always accepts, while herd answers with whatever herdStatus holds at the
                // time.
                val status = if (path == "herd") herdStatus else 200
                // Only accepted bodies are recorded, so a refused herd event never shows up in
                // received.
                if (status == 200) received += path to JSONObject(body)
                // A length of -1 sends no response body.
                exchange.sendResponseHeaders(status, -1)
                exchange.close()
            }
        }
        start()
    }

    private val base = "http://127.0.0.1:${server.address.port}"
    private val loop = EventsLoop.create("analytics-test")
    private val manager = AnalyticsManagerImpl(
        listOf(HerdAnalyticsClient { "$base/herd" }, GdpAnalyticsClient { "$base/gdp" }),
        EventStorage.create(RuntimeEnvironment.getApplication()),
        loop
    )
    private val ready = LinkedBlockingQueue<AnalyticsManager.State>()

    init {
        manager.state.addObserver(stateObserver { if (it is AnalyticsManager.State.Ready) ready += it }, loop)
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * It waits up to ten seconds for the next Ready state.
     */
    private fun awaitReady() = assertTrue(ready.poll(10, TimeUnit.SECONDS) != null)

    @Test
    fun eventsReachTheirBackendsAndWhatABackendRefusedIsSentNextTime() {
        val analytics: Analytics = AnalyticsImpl(manager)
        // The manager's first Ready comes before anything is dispatched.
        awaitReady()

        analytics.dispatch(Gdp.Event("Payments", "Card", "Background", "AbortedPayment", JSONObject().put("id", 7)))
        // The event runs from 1000 to 1250, so its recorded duration is 1250 - 1000 = 250.
        // Failure("Declined") gives success false with reason "Declined".
        analytics.dispatch(Herd.Event(Herd.Type.Payment("Chip"), 1_000, 1_250, Herd.Result.Failure("Declined")))

        val gdp = received.poll(10, TimeUnit.SECONDS)!!
        assertEquals("gdp", gdp.first)
        val event = gdp.second.getJSONArray("events").getJSONObject(0)
        assertEquals("AbortedPayment", event.getString("action"))
        assertEquals(7, event.getJSONObject("payload").getInt("id"))

        // the herd backend failed: its event stays stored until the next dispatching
        awaitReady()
        assertTrue(received.isEmpty())
        herdStatus = 200
        // This starts a new round, which sends the herd event still held in storage.
        manager.startDispatching()

        val herd = received.poll(10, TimeUnit.SECONDS)!!
        assertEquals("herd", herd.first)
        val stat = herd.second.getJSONArray("events").getJSONObject(0)
        assertEquals(listOf("Payment", "Chip", 250L, false, "Declined"),
            listOf(stat.getString("type"), stat.getString("detail"), stat.getLong("duration"), stat.getBoolean("success"), stat.getString("reason")))
        // After this round nothing else arrives, so the accepted gdp event was not sent again.
        awaitReady()
        assertTrue(received.isEmpty())
    }
}
