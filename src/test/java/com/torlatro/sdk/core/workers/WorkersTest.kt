package com.torlatro.sdk.core.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.sun.net.httpserver.HttpServer
import com.torlatro.sdk.ShopFeature
import com.torlatro.sdk.analytics.AnalyticsImpl
import com.torlatro.sdk.analytics.AnalyticsManager
import com.torlatro.sdk.analytics.AnalyticsManagerImpl
import com.torlatro.sdk.analytics.EventStorage
import com.torlatro.sdk.analytics.GdpAnalyticsClient
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.analytics.Herd
import com.torlatro.sdk.analytics.HerdAnalyticsClient
import com.torlatro.sdk.analytics.analyticsLoop
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.TestBackend
import com.zalsavel.android.auth.TokenLoginSpec
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.core.data.result.Success
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    @After
    fun tearDown() {
        TestBackend.userConfigStatus = 200
        TestBackend.reset()
    }

    private inline fun <reified W : CoroutineWorker> worker(input: Data = Data.EMPTY): W {
        val executor = Executor { it.run() }
        val params = WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.Default, WorkManagerTaskExecutor(executor),
            object : WorkerFactory() {
                override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
            },
            ProgressUpdater { _, _, _ -> throw UnsupportedOperationException() },
            ForegroundUpdater { _, _, _ -> throw UnsupportedOperationException() }
        )
        return W::class.java.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(RuntimeEnvironment.getApplication(), params)
    }

    /**
     * Runs the worker off the main thread, as WorkManager does, while the main looper runs.
     */
    private fun CoroutineWorker.result(): ListenableWorker.Result {
        val result = CompletableFuture.supplyAsync { runBlocking { doWork() } }
        return TestBackend.await { result.getNow(null) }
    }

    @Test
    fun pollSyncsTheMerchantsUserConfigAndRetriesWhenTheBackendFails() {
        TestBackend.initSdk(ShopFeature())
        val auth = TorlatroAuth.instance
        var login: Any? = null
        auth.login(TokenLoginSpec.builder().setRefreshToken("R0").build()) { login = it }
        assertTrue(TestBackend.await { login } is Success<*>)

        TestBackend.requests.clear()
        assertEquals(ListenableWorker.Result.success(), worker<PollWorker>().result())
        assertEquals(listOf("/api/resources/user-config"), TestBackend.requests.toList())

        TestBackend.userConfigStatus = 500
        assertEquals(ListenableWorker.Result.retry(), worker<PollWorker>().result())
    }

    @Test
    fun analyticsSendsTheStoredEventsAndRetriesWhenABackendRefusesThem() {
        var herdStatus = 500
        val received = Collections.synchronizedList(mutableListOf<String>())
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val status = if (exchange.requestURI.path == "/herd") herdStatus else 200
                if (status == 200) received += exchange.requestURI.path
                exchange.sendResponseHeaders(status, -1)
                exchange.close()
            }
            start()
        }
        val instance = AnalyticsManager.Companion::class.java.getDeclaredField("analytics").apply { isAccessible = true }
        val before = instance.get(null)
        try {
            // the process's manager, sending to this machine
            val base = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"
            val manager = AnalyticsManagerImpl(
                listOf(HerdAnalyticsClient("$base/herd"), GdpAnalyticsClient("$base/gdp")),
                EventStorage.create(RuntimeEnvironment.getApplication()),
                EventsLoop.analyticsLoop
            )
            instance.set(null, manager)
            val analytics = AnalyticsImpl(manager) {}
            analytics.dispatch(Gdp.Event("Payments", "Card", "Background", "AbortedPayment", JSONObject()))
            analytics.dispatch(Herd.Event(Herd.Type.Payment("Chip"), 1_000, 1_250, Herd.Result.Success))
            val input = Data.Builder().putBoolean("torlatro.analytics.debug", false).build()

            assertEquals(ListenableWorker.Result.retry(), worker<AnalyticsWorker>(input).result())
            assertEquals(listOf("/gdp"), received.toList())

            herdStatus = 200
            assertEquals(ListenableWorker.Result.success(), worker<AnalyticsWorker>(input).result())
            assertEquals(listOf("/gdp", "/herd"), received.toList())
        } finally {
            instance.set(null, before)
            server.stop(0)
        }
    }
}
