/*
 * Runs the V2 and V3 readers' software update against a local HTTP server that stands in for the
 * update backend. The update helper registers the descriptors fetcher, the updater and the starter
 * for one reader. It then walks the reader through connecting, encryption, info, a configuration
 * that reports an update, and updating, draining the QueueLoop after each step. Finally it polls
 * until a condition the test supplies holds. The server records every request and answers with
 * HTTP 500 while failures is positive, which the V2 tests use to check when a failed update is
 * retried.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpServer
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.network.Network
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfigurationImpl
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryptionImpl
import com.torlatro.sdk.feature.cardreader.readers.storage.UpdateStorage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV2
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.Payments
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.QueueLoop
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.TransportDevice
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.meta.AppInfoImpl
import com.torlatro.sdk.meta.Platform
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.net.HttpUrl
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DatecsSoftwareUpdaterTest {
    /**
     * The server's handler threads append to this list while the test thread reads it, hence the
     * synchronized list.
     */
    private val requests = Collections.synchronizedList(mutableListOf<JSONObject>())
    /** How many of the coming update requests the backend fails with HTTP 500. */
    @Volatile private var failures = 0
    /**
     * This is the text of a command built with 0x0601, with the "0x" prefix of its toString
     * removed. It is the form the server puts into EMV_COMMANDS.
     */
    private val update = CommandBuilder(0, 0x0601).build().toString().removePrefix("0x")

    // the backend answers the reader's update descriptors with two update commands (0x0601)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Every request body is parsed and recorded. Every reply carries the context "update-1"
        // and two copies of the update command, whatever the request held.
        createContext("/datecs/readersoftware/update") { exchange ->
            requests += JSONObject(exchange.requestBody.readBytes().decodeToString())
            val payload = JSONObject().put("EMV_PROTOCOL_STATE", "ISSUE_READER_COMMAND")
                .put("CONVERSATION_CONTEXT", "update-1").put("EMV_COMMANDS", JSONArray(listOf(update, update)))
            val body = JSONObject().put("RESPONSE_CODE", 200).put("PAYLOAD", payload).toString().toByteArray()
            // The old value is compared before the decrement. With failures = 1, the first request
            // gets 500 and leaves failures at 0, and later requests get 200. The same body is sent
            // either way.
            exchange.sendResponseHeaders(if (failures-- > 0) 500 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // The server starts as soon as the test instance is built. Port 0 lets the system pick a
        // free port, which is read later from server.address.
        start()
    }
    private val context = RuntimeEnvironment.getApplication()
    private val loop = QueueLoop()
    private val device = TransportDevice()
    private val userConfig = MutableState.create<UserConfig?>(null)

    /**
     * Lazy, so it is built after the server has a port. It gives the active network the internet
     * capability so the module sees the phone as online, and resolves every service to the local
     * server.
     */
    private val networkModule by lazy {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        val url = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}/"
        NetworkModule(context, object : ServiceProvider {
            // Every service name resolves to the same loopback URL, and every request is
            // authorised with the fixed token "token".
            override fun getServiceUrls(service: String) = Result.success(ServiceUrls.create(listOf(HttpUrl.parse(url))))
        }, { "token" })
    }

    /**
     * The server is stopped without a grace period after each test.
     */
    @After
    fun stop() = server.stop(0)

    /**
     * The reader as the readers manager hands it to the update's state managers; its configuration
     * says an update is available: its descriptors are read with 0x0602, and 0x0603 resets it. It
     * is then set to updating, and runs until [done].
     */
    private fun update(reader: DatecsReader, model: ReaderModel, network: Network = networkModule, done: () -> Boolean) {
        // Location is reported as disabled, with no last known position.
        val locationInfo = object : LocationInfo {
            override val state = MutableState.create<LocationInfo.State>(LocationInfo.State.Disabled)
            override val lastKnown: LocationData? = null
        }
        // The fetcher and the updater always use networkModule. Only the starter gets the network
        // parameter, so the offline test changes just the starter's view of connectivity.
        DatecsUpdateDescriptorsFetcherImpl(networkModule, Translations.create(context, userConfig), loop, UpdateDebugger.updateDebugger)
            .register("r", model, reader)
        DatecsSoftwareUpdaterImpl(UpdateStorage.create(context), networkModule, AppInfoImpl(context, "device-1", Platform.info), Platform.info, locationInfo, loop)
            .register("r", model, reader)
        DatecsSoftwareUpdaterStarter(network, loop).register("r", model, reader)

        // Builds a single-command NamedCommand from the given code followed by "000000".
        fun named(code: String) = NamedCommand.create(listOf(ParametrisedCommand.parse("${code}000000", false)), null)
        // This configuration reports ReaderSoftwareUpdate.Available. It maps SOFTWARE_UPDATE to
        // the 0602 command, which reads the descriptors, and RESET_DEVICE to the 0603 command.
        val configuration = ReaderConfigurationImpl(
            1, "1.2.3.4", "1.0.0.0", PinByPassSupported.NotSupported, ReaderSoftwareUpdate.Available,
            mapOf("SOFTWARE_UPDATE" to named("0602"), "RESET_DEVICE" to named("0603")), StoreAndForwardSupported.NotSupported,
        )
        // The reader is taken through these states in the order the readers manager uses. The loop
        // is drained after each command so the reader settles before the next one arrives.
        listOf(
            ManagerReaderCommand.Connect, DatecsReaderCommand.SetupEncryption(ChannelEncryptionImpl(SecretKeySpec(ByteArray(16), "AES"))),
            ManagerReaderCommand.GetInfo, ReaderConfigurator.Command.Start("Configuring", Payments.configurationContext),
            ReaderConfigurator.Command.SetDone(configuration), ManagerReaderCommand.SetUpdating("Updating", ReaderPrompt.Hello),
        ).forEach { reader.command(it).also { loop.drain() } }
        // Polls up to 500 times, about five seconds with the 10 ms sleeps. It returns as soon as
        // done() holds, and otherwise falls through so the caller's asserts report the state
        // reached.
        repeat(500) {
            loop.drain()
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun `a V3 reader takes the update the backend sends, command by command, and reboots into it`() {
        val reader = DatecsReaderV3(Dispatchers.Unconfined, "Reader 3", "00:11:22:33:44:88", ReaderColor.Black, userConfig, device, loop)
        // Waits for both the reboot state and the second request, because the results of the
        // update commands are posted to the backend.
        update(reader, ReaderModel.DatecsV3) { reader.state.value is DatecsReader.State.UpdateRebooting && requests.size == 2 }

        assertTrue("${reader.state.value}", reader.state.value is DatecsReader.State.UpdateRebooting)
        // the descriptors go to the backend, then the results of the two update commands under its context
        assertEquals(listOf("SOFTWARE_UPDATE", "update-1"), requests.map { it.getString("CONVERSATION_CONTEXT") })
        // The first request holds one response payload, from the descriptor read. The second holds
        // two, one for each update command.
        assertEquals(listOf(1, 2), requests.map { it.getJSONArray("RESPONSE_PAYLOADS").length() })
        // Shifting right by 8 and keeping 6 selects the 0x06xx commands. For example, 0x0601 shr 8
        // is 6, while 257 shr 8 is 1 and is dropped. This leaves the descriptor read, both update
        // commands and the reset, in order.
        assertEquals(listOf(0x0602, 0x0601, 0x0601, 0x0603), device.commands.filterIsInstance<Int>().filter { it shr 8 == 6 })
    }

    @Test
    fun `a V2 update the backend fails is started again while the phone is online`() {
        // The first update request is answered with 500, and every later one with 200.
        failures = 1
        val reader = DatecsReaderV2(Dispatchers.Unconfined, "Reader 2", "00:11:22:33:44:99", ReaderColor.Black, userConfig, device, loop)
        // UpdateBatch is reached only after the second, successful request has delivered the
        // update commands.
        update(reader, ReaderModel.DatecsV2) { reader.state.value is DatecsReader.State.UpdateBatch }

        // the second request brings the update, whose first command waits for the V2 reader's pause
        assertEquals(2, requests.size)
        val status = (reader.state.value as DatecsReader.State.UpdateBatch).stats.updateStatus
        // Both commands from the server's second reply are still in progress.
        assertEquals(2, (status as DatecsSoftwareUpdater.Status.InProgress).commands.size)
    }

    @Test
    fun `a V2 update the backend fails while the phone is offline is started again once it is online`() {
        failures = 1
        // The starter sees the phone as disconnected until this state is changed below.
        val phone = MutableState.create<Network.State>(Network.State.Disconnected)
        val reader = DatecsReaderV2(Dispatchers.Unconfined, "Reader 2", "00:11:22:33:44:99", ReaderColor.Black, userConfig, device, loop)
        update(reader, ReaderModel.DatecsV2, object : Network { override val state = phone }) { reader.state.value is DatecsReader.State.UpdateFailed }
        // Extra drain rounds give a wrongly scheduled retry time to be sent, so the request count
        // below would catch it.
        repeat(30) { loop.drain(); Thread.sleep(10) }

        // offline, the failed update waits (the retry is scheduled, not sent)
        assertTrue("${reader.state.value}", reader.state.value is DatecsReader.State.UpdateFailed)
        assertEquals(1, requests.size)

        // Copies the module's state, which is online thanks to the shadowed capability, so the
        // starter now sees the phone online.
        phone.update { networkModule.state.value }
        // Keeps draining for up to 500 rounds until the reader reaches UpdateBatch. The rounds
        // after that do nothing.
        repeat(500) { if (reader.state.value !is DatecsReader.State.UpdateBatch) { loop.drain(); Thread.sleep(10) } }
        assertEquals(2, requests.size)
    }
}
