/*
 * Supplies the app-level baseInfo as metric parameters: version name, bundle identifier and
 * service name.
 */
package com.fenvevo.base.analytics.observability.modifiers

import com.fenvevo.base.common.config.model.DeviceInformation
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.core.modifier.MetricModifier
import javax.inject.Inject
import javax.inject.Provider

/**
 * Add application related parameters to the metric modifier
 */
class AppMetricModifier @Inject constructor(
    private val deviceInformation: Provider<DeviceInformation>
) :
    MetricModifier {
    /**
     * DeviceInformation is fetched only on first read, and the map is then cached, so later
     * changes to the device information are not reflected.
     */
    override val parameters: Map<String, LogParameterValue> by lazy {
        deviceInformation.get().baseInfo()
    }
}
