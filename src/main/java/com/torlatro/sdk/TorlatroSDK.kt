package com.torlatro.sdk

import com.zalsavel.android.auth.BackendEnvironment
import com.torlatro.sdk.core.auth.makeProdEnvironment
import com.torlatro.sdk.core.auth.makeTestEnvironment

/**
 * isDebug selects the test or production backend. isUatMode and clientId are passed to either one
 * unchanged.
 */
internal fun makeEnvironment(isDebug: Boolean, isUatMode: Boolean, clientId: String): BackendEnvironment {
    return if(isDebug) {
        makeTestEnvironment(isUatMode, clientId)
    } else {
        makeProdEnvironment(isUatMode, clientId)
    }
}

/**
 * The SDK's entry: the host app initializes it once with its [Configuration], then launches the
 * actions of the registered features through [com.torlatro.sdk.features.ActionUtils].
 */
object TorlatroSDK {
    /**
     * Sets the SDK up with [configuration]: its backend, login and features. Call it once, on the
     * main thread, when the app starts; later calls do nothing.
     */
    @JvmStatic
    fun init(configuration: Configuration) = TorlatroSDKImpl.init(configuration)

    /**
     * Whether [init] has run.
     */
    @JvmStatic
    val isInitialized: Boolean
        get() = TorlatroSDKImpl.store != null
}
