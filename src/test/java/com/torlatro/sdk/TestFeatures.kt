/*
 * Supplies a base feature that does nothing at any stage: it registers no modules, ignores every
 * input of internalInit, has empty start and stop, needs no prerequisites and shows a plain
 * Fragment. Tests subclass it and override only the stages they record or change.
 */
package com.torlatro.sdk

import android.content.Context
import androidx.fragment.app.Fragment
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.core.Register
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.meta.AppInfo

/**
 * A feature of the tests: it needs nothing and shows an empty screen; tests override what they
 * follow.
 */
open class TestFeature(override val ID: String) : FeatureConf {
    /**
     * It requires no modules, so the SDK has nothing to set up for it.
     */
    override fun setup(register: Register) = Unit

    /**
     * Every input is ignored, so this feature's initialization has no effect.
     */
    override fun internalInit(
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
    ) = Unit

    override fun start() = Unit

    override fun stop() = Unit

    /**
     * An empty list means actions of this feature pass any prerequisite check without asking for
     * anything.
     */
    override fun requirements(action: Action): List<Prerequisite> = emptyList()

    /**
     * A plain Fragment with no layout of its own.
     */
    override fun screen(action: Action): Fragment = Fragment()
}
