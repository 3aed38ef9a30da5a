/*
 * Gives metrics the base parameters that baseInfo builds (server environment and merchant
 * country), without the merchant code and category that the event, exception and trace modifier
 * adds.
 */
package com.fenvevo.base.analytics.observability.modifiers

import com.fenvevo.base.common.config.UserDetailsProvider
import com.fenvevo.base.common.environment.EnvironmentHandler
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.core.modifier.MetricModifier
import javax.inject.Inject
import javax.inject.Provider

internal class MerchantEnvironmentMetricModifier @Inject constructor(
    private val userDetailsProvider: Provider<UserDetailsProvider>,
    private val environmentHandler: Provider<EnvironmentHandler>,
) : MetricModifier {

    /**
     * Both providers are asked on each read rather than at construction, so the handler and user
     * details are not needed when this modifier is created.
     */
    override val parameters: Map<String, LogParameterValue>
        get() = baseInfo(environmentHandler.get(), userDetailsProvider.get())
}
