/*
 * Drives TorlatroSDKLifecycle from a lifecycle the test controls by hand, with a stop delay of
 * 1000 ms. One Recorder is registered as a module and one as a feature, and both write their start
 * and stop into a shared list. The test checks that modules start before features and stop after
 * them. It also checks that a stop waits out the delay and is dropped when the owner starts again
 * within it. tearDown resets the static state of TorlatroSDKImpl for the next test.
 */
package com.torlatro.sdk

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.torlatro.sdk.core.Module
import com.torlatro.sdk.core.ModuleStore
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TorlatroSDKLifecycleTest {
    private val events = mutableListOf<String>()

    /**
     * Setting currentState on a LifecycleRegistry dispatches the events to its observers at once,
     * on the calling thread.
     */
    private val owner = object : LifecycleOwner {
        override val lifecycle = LifecycleRegistry(this)
    }

    @After
    fun tearDown() {
        // TorlatroSDKImpl keeps its state in static fields, so they are reset here for later
        // tests.
        TorlatroSDKImpl.stop(0)
        shadowOf(Looper.getMainLooper()).idle()
        TorlatroSDKImpl.features = emptyMap()
        TorlatroSDKImpl.store = null
    }

    @Test
    fun processStopStopsFeaturesAndModulesOnlyAfterTheDelayUnlessTheProcessStartsAgain() {
        // The same Recorder class serves as both a Module and a feature.
        TorlatroSDKImpl.store = ModuleStore().apply { add(Module::class.java, Recorder("module")) }
        TorlatroSDKImpl.features = mapOf("F" to Recorder("feature"))
        owner.lifecycle.addObserver(TorlatroSDKLifecycle(delayMilliSeconds = 1_000))
        val main = shadowOf(Looper.getMainLooper())

        // Moving to STARTED starts the module first and then the feature.
        owner.lifecycle.currentState = Lifecycle.State.STARTED
        assertEquals(listOf("module start", "feature start"), events)
        assertEquals(SDKState.STARTED, TorlatroSDKImpl.state)

        // back in the foreground within the delay: nothing stops, nothing starts twice
        owner.lifecycle.currentState = Lifecycle.State.CREATED
        // 999 ms is still under the 1000 ms delay, so the state stays DELAYED.
        main.idleFor(Duration.ofMillis(999))
        assertEquals(SDKState.DELAYED, TorlatroSDKImpl.state)
        // Starting again within the delay drops the pending stop, and five more seconds of idling
        // show that no stop runs and nothing starts twice.
        owner.lifecycle.currentState = Lifecycle.State.STARTED
        main.idleFor(Duration.ofSeconds(5))
        assertEquals(listOf("module start", "feature start"), events)

        owner.lifecycle.currentState = Lifecycle.State.CREATED
        main.idleFor(Duration.ofMillis(999))
        assertEquals(2, events.size)
        // 999 + 1 reaches the 1000 ms delay. Features stop before modules, the reverse of the
        // start order.
        main.idleFor(Duration.ofMillis(1))
        assertEquals(listOf("module start", "feature start", "feature stop", "module stop"), events)
        assertEquals(SDKState.STOPPED, TorlatroSDKImpl.state)
    }

    /**
     * It is an inner class so that it can write to the test's events list.
     */
    private inner class Recorder(private val name: String) : TestFeature(name), Module {
        override fun start() { events += "$name start" }
        override fun stop() { events += "$name stop" }
    }
}
