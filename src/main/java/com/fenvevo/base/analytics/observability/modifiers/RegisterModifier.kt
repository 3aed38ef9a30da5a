/*
 * Adds the device serial to exceptions, events and traces only when the app runs as a register.
 * Other builds contribute no parameters.
 */
package com.fenvevo.base.analytics.observability.modifiers

import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.core.modifier.EventModifier
import com.fenvevo.observabilitylib.core.modifier.ExceptionModifier
import com.fenvevo.observabilitylib.core.modifier.TraceModifier
import javax.inject.Inject

internal class RegisterModifier @Inject constructor(
    private val configProvider: ConfigProvider,
) : ExceptionModifier,
    EventModifier,
    TraceModifier {

    override val parameters: Map<String, LogParameterValue>
        get() = if (configProvider.isRegisterApp) {
            mapOf(
                SUMUP_REGISTER_SERIAL to LogParameterValue.StringLiteral(getDeviceSerial()),
            )
        } else {
            emptyMap()
        }
}
