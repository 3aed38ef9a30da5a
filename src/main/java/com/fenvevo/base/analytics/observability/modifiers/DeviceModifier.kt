/*
 * Gives events, exceptions and traces the device baseInfo from the Context overload, plus the
 * device id, model, manufacturer, preferred ABI and full OS version. The map is computed once, on
 * first read, and then reused.
 */
package com.fenvevo.base.analytics.observability.modifiers

import android.content.Context
import com.fenvevo.base.analytics.observability.observabilityStringValueOrEmpty
import com.fenvevo.base.common.config.model.DeviceInformation
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.core.modifier.EventModifier
import com.fenvevo.observabilitylib.core.modifier.ExceptionModifier
import com.fenvevo.observabilitylib.core.modifier.TraceModifier
import javax.inject.Inject
import javax.inject.Provider

/**
 * Add device related parameters to the event, exception and trace modifiers
 */
class DeviceModifier @Inject constructor(
    private val deviceInformation: Provider<DeviceInformation>,
    private val context: Context
) : EventModifier,
    ExceptionModifier,
    TraceModifier {
    override val parameters: Map<String, LogParameterValue> by lazy {
        // The added keys do not overlap with those of baseInfo(context), so the plus only extends
        // it. For a systemVersion of 13.1, os.version here is 13.1, while baseInfo(context) sets
        // os.version.major to 13 by splitting on dots. The preferred ABI goes through
        // observabilityStringValueOrEmpty, unlike the other values, which are wrapped directly in
        // StringLiteral.
        deviceInformation.get().baseInfo(context) + mapOf(
            "device.id" to LogParameterValue.StringLiteral(deviceInformation.get().deviceId),
            "device.model.identifier" to LogParameterValue.StringLiteral(
                deviceInformation.get().deviceModel
            ),
            "device.manufacturer" to LogParameterValue.StringLiteral(
                deviceInformation.get().deviceManufacturer
            ),
            "device.supported_abis" to
                deviceInformation.get().preferredAbi.observabilityStringValueOrEmpty(),
            "os.version" to LogParameterValue.StringLiteral(
                deviceInformation.get().systemVersion
            )
        )
    }
}
