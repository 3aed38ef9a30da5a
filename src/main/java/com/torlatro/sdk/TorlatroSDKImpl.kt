package com.torlatro.sdk

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.ModuleStore
import com.torlatro.sdk.features.FeatureConf
import java.util.concurrent.TimeUnit

/**
 * The running SDK: its features, modules and analytics, started and stopped with the app's
 * process (see [TorlatroSDKLifecycle]).
 */
internal object TorlatroSDKImpl {
    @Volatile
    var features: Map<String, FeatureConf> = emptyMap()

    @Volatile
    var analytics: Analytics? = null

    @Volatile
    var store: ModuleStore? = null

    @Volatile
    var state: SDKState = SDKState.STOPPED
        private set

    private const val STOP_TAG = "TorlatroSDK.stop"

    private val loop: EventsLoop get() = EventsLoop.main

    /**
     * Starts the modules and then the features. A start during the delay of a stop cancels that
     * stop, and everything keeps running.
     */
    @Synchronized
    fun start() {
        loop.cancel(STOP_TAG)
        if (state == SDKState.STOPPED) {
            store?.start()
            features.values.forEach { it.start() }
        }
        state = SDKState.STARTED
    }

    /**
     * Stops the features and then the modules once [delayMs] has passed, unless [start] comes
     * first.
     */
    @Synchronized
    fun stop(delayMs: Long) {
        if (state != SDKState.STARTED) return
        state = SDKState.DELAYED
        loop.schedule(STOP_TAG, delayMs, TimeUnit.MILLISECONDS) { stopNow() }
    }

    @Synchronized
    private fun stopNow() {
        if (state != SDKState.DELAYED) return
        features.values.forEach { it.stop() }
        store?.stop()
        state = SDKState.STOPPED
    }
}
