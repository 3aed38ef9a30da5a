/*
 * Gives events, exceptions and traces the app-level baseInfo plus the numeric build version code.
 * The map is built once, on first access, from the injected DeviceInformation provider.
 */
package com.fenvevo.base.analytics.observability.modifiers

import com.fenvevo.base.common.config.model.DeviceInformation
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.core.modifier.EventModifier
import com.fenvevo.observabilitylib.core.modifier.ExceptionModifier
import com.fenvevo.observabilitylib.core.modifier.TraceModifier
import javax.inject.Inject
import javax.inject.Provider

/**
 * Add application related parameters to the event, exception and trace modifiers
 */
class AppModifier @Inject constructor(
    private val deviceInformation: Provider<DeviceInformation>,
) :
    EventModifier,
    ExceptionModifier,
    TraceModifier {
    /**
     * On a key clash, entries in the right-hand map of the plus would win, but the build_version
     * key does not appear in baseInfo. The provider is queried twice, both during the single lazy
     * initialisation.
     */
    override val parameters: Map<String, LogParameterValue> by lazy {
        deviceInformation.get().baseInfo() +
            mapOf(
                "sumup.app.build_version" to LogParameterValue.IntLiteral(
                    deviceInformation.get().appVersionCode
                )
            )
    }
}
