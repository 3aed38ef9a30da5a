/*
 * Builds the parameters for exceptions, events and traces from the user details and environment
 * handler. It combines baseInfo's environment name and merchant country with the merchant code and
 * business category code. Values that may be missing pass through observabilityStringValueOrEmpty
 * instead of being wrapped directly.
 */
package com.fenvevo.base.analytics.observability.modifiers

import com.fenvevo.base.analytics.observability.observabilityStringValueOrEmpty
import com.fenvevo.base.common.config.UserDetailsProvider
import com.fenvevo.base.common.environment.EnvironmentHandler
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.core.modifier.EventModifier
import com.fenvevo.observabilitylib.core.modifier.ExceptionModifier
import com.fenvevo.observabilitylib.core.modifier.TraceModifier
import javax.inject.Inject
import javax.inject.Provider

internal class MerchantEnvironmentModifier @Inject constructor(
    private val userDetailsProvider: Provider<UserDetailsProvider>,
    private val environmentHandler: Provider<EnvironmentHandler>,
) : ExceptionModifier,
    EventModifier,
    TraceModifier {

    /**
     * Map addition keeps baseInfo's two entries and appends two more, and no key clashes.
     * userDetailsProvider.get() runs three times per read: once for baseInfo and twice here.
     */
    override val parameters: Map<String, LogParameterValue>
        get() = baseInfo(environmentHandler.get(), userDetailsProvider.get()) +
            mapOf(
                SUMUP_MERCHANT_CODE to userDetailsProvider.get().merchantCode.observabilityStringValueOrEmpty(),
                SUMUP_MERCHANT_MCC to userDetailsProvider.get().businessCategoryCode.observabilityStringValueOrEmpty(),
            )

    companion object {
        private const val SUMUP_MERCHANT_CODE = "sumup.merchant.code"
        private const val SUMUP_MERCHANT_MCC = "sumup.merchant.mcc"
    }
}
