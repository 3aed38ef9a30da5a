/*
 * Supplies device and OS metric parameters: the lowercased OS name, phone or tablet from the
 * isTablet resource, and the major OS version.
 */
package com.fenvevo.base.analytics.observability.modifiers

import android.content.Context
import com.fenvevo.base.common.config.model.DeviceInformation
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.core.modifier.MetricModifier
import javax.inject.Inject
import javax.inject.Provider

/**
 * Add device related parameters to the metric modifier
 */
class DeviceMetricModifier @Inject constructor(
    private val deviceInformation: Provider<DeviceInformation>,
    private val context: Context
) : MetricModifier {
    override val parameters: Map<String, LogParameterValue> by lazy {
        // This calls the Context overload of baseInfo, which yields device keys, not the
        // no-argument app overload that the app modifiers use.
        deviceInformation.get().baseInfo(context)
    }
}
