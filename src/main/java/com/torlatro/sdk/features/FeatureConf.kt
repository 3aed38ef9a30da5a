/*
 * Declares the contract between the SDK and a feature. The feature receives its modules and
 * context, follows a start and stop lifecycle, and answers actions either with a screen guarded by
 * prerequisites or without a screen. FeatureConfig makes a feature for a configuration.
 */
package com.torlatro.sdk.features

import android.content.Context
import androidx.fragment.app.Fragment
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.core.Register
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.error.TorlatroApiError
import com.torlatro.sdk.core.error.TorlatroSDKError
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.ui.TorlatroApiResult
import com.torlatro.sdk.ui.TorlatroResult

/**
 * A feature of the SDK, registered in the [com.torlatro.sdk.Configuration] under its [ID]. The
 * SDK's init calls [setup] and then [internalInit]; the feature is then started and stopped with
 * the SDK, and answers the actions whose featureId is its [ID].
 */
interface FeatureConf {
    val ID: String

    /**
     * Takes the modules the feature needs from the SDK's [register].
     */
    fun setup(register: Register)

    /**
     * Called after setup, with the SDK's services, merchant data, location and analytics, plus
     * flags such as debug, roaming analytics and UAT mode; config may be null.
     */
    fun internalInit(
        context: Context,
        serviceProvider: ServiceProvider,
        merchantConfig: MerchantConfig,
        authStateProvider: AuthStateProvider,
        locationInfo: LocationInfoController,
        analytics: Analytics,
        appInfo: AppInfo,
        isDebug: Boolean,
        analyticsWhileRoaming: Boolean,
        config: ExternalConfig?,
        globalContext: TorlatroGlobalContext.Initializer,
        isUatMode: Boolean,
    )

    fun start()

    fun stop()

    /**
     * What must hold before the [screen] of [action] is shown.
     */
    fun requirements(action: Action): List<Prerequisite>

    /**
     * The screen shown for action once its requirements hold.
     */
    fun screen(action: Action): Fragment

    /**
     * By default every action is accepted.
     */
    fun isActionValid(action: Action): Boolean = true

    /**
     * Answers a [Headless] action without a screen.
     */
    suspend fun headless(action: Action): TorlatroResult =
        TorlatroSDKError(TorlatroSDKFailureReason.ActionNotFound)

    /**
     * The non-suspending answer. By default both it and headless answer ActionNotFound, so a
     * feature answers only the actions it overrides them for.
     */
    fun headlessApi(action: Action): TorlatroApiResult =
        TorlatroApiError(TorlatroSDKFailureReason.ActionNotFound)
}

/**
 * Makes a feature; a configuration registers what [create] returns under [getID].
 */
interface FeatureConfig {
    fun getID(): String

    fun create(): FeatureConf
}
