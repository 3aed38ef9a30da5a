/*
 * Runs PollWorker and AnalyticsWorker directly, outside WorkManager, against TestBackend to check
 * the results they report. worker builds a minimal WorkerParameters with a same-thread executor
 * and creates the worker through its (Context, WorkerParameters) constructor. result runs doWork
 * on another thread while the main looper is pumped. The tests switch the backend's status codes
 * to 500 to see retry and back to 200 to see success, and they check the request paths each run
 * records.
 */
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
import com.torlatro.sdk.ShopFeature
import com.torlatro.sdk.analytics.AnalyticsImpl
import com.torlatro.sdk.analytics.AnalyticsManager
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.analytics.Herd
import com.torlatro.sdk.TestBackend
import com.zalsavel.android.auth.TokenLoginSpec
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.core.data.result.Success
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
        // The status codes are put back before reset(), so a failing test cannot leave the backend
        // answering 500 to the next one.
        TestBackend.userConfigStatus = 200
        TestBackend.herdStatus = 200
        TestBackend.reset()
    }

    private inline fun <reified W : CoroutineWorker> worker(): W {
        // Runs each task on the calling thread, so the task executors built from it add no threads
        // of their own.
        val executor = Executor { it.run() }
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.Default, WorkManagerTaskExecutor(executor),
            object : WorkerFactory() {
                // Returning null means this factory never creates a worker; the test constructs
                // them itself by reflection.
                override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
            },
            ProgressUpdater { _, _, _ -> throw UnsupportedOperationException() },
            ForegroundUpdater { _, _, _ -> throw UnsupportedOperationException() }
        )
        // Requires W to have a public constructor taking exactly Context and WorkerParameters;
        // otherwise getConstructor throws NoSuchMethodException.
        return W::class.java.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(RuntimeEnvironment.getApplication(), params)
    }

    /**
     * Runs the worker off the main thread, as WorkManager does, while the main looper runs.
     */
    private fun CoroutineWorker.result(): ListenableWorker.Result {
        // supplyAsync runs on the common fork-join pool, so doWork blocks there and not on the
        // test thread, which must keep idling the looper.
        val result = CompletableFuture.supplyAsync { runBlocking { doWork() } }
        // getNow(null) returns null until the future completes, which keeps TestBackend.await
        // polling.
        return TestBackend.await { result.getNow(null) }
    }

    @Test
    fun pollSyncsTheMerchantsUserConfigAndRetriesWhenTheBackendFails() {
        TestBackend.initSdk(ShopFeature())
        val auth = TorlatroAuth.instance
        var login: Any? = null
        auth.login(TokenLoginSpec.builder().setRefreshToken("R0").build()) { login = it }
        // The login callback must have delivered a Success before any worker runs.
        assertTrue(TestBackend.await { login } is Success<*>)

        // Clearing the log drops the login's requests, so only the worker's own paths remain to
        // compare.
        TestBackend.requests.clear()
        assertEquals(ListenableWorker.Result.success(), worker<PollWorker>().result())
        assertEquals(listOf("/api/resources/user-config"), TestBackend.requests.toList())

        TestBackend.userConfigStatus = 500
        // With the user config answering 500, the same worker reports retry.
        assertEquals(ListenableWorker.Result.retry(), worker<PollWorker>().result())
    }

    @Test
    fun analyticsSendsTheStoredEventsAndRetriesWhenABackendRefusesThem() {
        TestBackend.initSdk(ShopFeature())
        TestBackend.herdStatus = 500
        val analytics = AnalyticsImpl(AnalyticsManager.getInstance(RuntimeEnvironment.getApplication())) {}
        analytics.dispatch(Gdp.Event("Payments", "Card", "Background", "AbortedPayment", JSONObject()))
        analytics.dispatch(Herd.Event(Herd.Type.Payment("Chip"), 1_000, 1_250, Herd.Result.Success))
        TestBackend.requests.clear()

        assertEquals(ListenableWorker.Result.retry(), worker<AnalyticsWorker>().result())
        // Both endpoints are called even though the first refuses, /herd before /gdp, and the run
        // still ends in retry.
        assertEquals(listOf("/herd", "/gdp"), TestBackend.requests.toList())

        TestBackend.herdStatus = 200
        assertEquals(ListenableWorker.Result.success(), worker<AnalyticsWorker>().result())
        // The second run calls only /herd, so the accepted gdp event was not sent again, while the
        // refused herd event was kept for this retry.
        assertEquals(listOf("/herd", "/gdp", "/herd"), TestBackend.requests.toList())
    }
}
