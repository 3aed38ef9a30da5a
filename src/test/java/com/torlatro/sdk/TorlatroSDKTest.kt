/*
 * Initializes the SDK through TestBackend with a Recorder feature and follows it through the
 * process lifecycle. During setup the Recorder requires UserModule, NetworkModule and Permission,
 * and it logs its setup, init, start and stop. The test drives the LifecycleRegistry of
 * ProcessLifecycleOwner by hand. An SDK initialized in the background stays STOPPED and starts
 * when the process reaches STARTED. After the process drops back, the SDK goes to DELAYED and only
 * stops once the delay has passed.
 */
package com.torlatro.sdk

import android.content.Context
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.core.Register
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.permission.Permission
import com.torlatro.sdk.core.require
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.meta.AppInfo
import com.zalsavel.android.auth.TorlatroAuth
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TorlatroSDKTest {
    private val events = mutableListOf<String>()

    private inner class Recorder : TestFeature("Recorder") {
        // setup runs before internalInit, so "setup" comes first in events.
        override fun setup(register: Register) {
            register.require<UserModule>()
            register.require<NetworkModule>()
            register.require<Permission>()
            events += "setup"
        }

        override fun internalInit(
            context: Context, serviceProvider: ServiceProvider, merchantConfig: MerchantConfig,
            authStateProvider: AuthStateProvider, locationInfo: LocationInfoController, analytics: Analytics,
            appInfo: AppInfo, isDebug: Boolean, analyticsWhileRoaming: Boolean, config: ExternalConfig?,
            globalContext: TorlatroGlobalContext.Initializer, isUatMode: Boolean,
        ) {
            // After a reset no one is logged in, so this records "false" together with the app id.
            events += "init ${merchantConfig.isLoggedIn} ${appInfo.appId}"
        }

        override fun start() { events += "start" }
        override fun stop() { events += "stop" }
    }

    /**
     * tearDown resets the shared backend and SDK state.
     */
    @After
    fun tearDown() = TestBackend.reset()

    @Test
    fun initSetsTheFeaturesUpAndTheyRunWhileTheAppIsInTheForeground() {
        // the app is in the background
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // CREATED without STARTED puts the app in the background before init.
        process.currentState = Lifecycle.State.CREATED
        // The reset clears any SDK an earlier test left, so isInitialized really starts false.
        TestBackend.reset()
        assertFalse(TorlatroSDK.isInitialized)
        TestBackend.initSdk(Recorder())

        assertTrue(TorlatroSDK.isInitialized)
        assertEquals(listOf("setup", "init false com.altavo"), events)
        assertEquals(setOf("Recorder"), TorlatroSDKImpl.features.keys)
        // the auth library runs against the configured backend
        assertFalse(TorlatroAuth.instance.isLoggedIn())

        // The app was in the background at init, so the SDK did not start.
        assertEquals(SDKState.STOPPED, TorlatroSDKImpl.state)
        process.currentState = Lifecycle.State.STARTED
        // The state change is dispatched synchronously, so the SDK has already started here.
        assertEquals(SDKState.STARTED, TorlatroSDKImpl.state)
        assertEquals("start", events.last())

        // a minute after the app went to the background, the SDK stops
        process.currentState = Lifecycle.State.CREATED
        val main = shadowOf(Looper.getMainLooper())
        // 30 s is still within the delay, so the SDK is DELAYED.
        main.idleFor(Duration.ofSeconds(30))
        assertEquals(SDKState.DELAYED, TorlatroSDKImpl.state)
        // 30 + 31 = 61 s takes the time past the one-minute delay, so the feature's stop runs.
        main.idleFor(Duration.ofSeconds(31))
        assertEquals(SDKState.STOPPED, TorlatroSDKImpl.state)
        assertEquals("stop", events.last())
    }
}
