/*
 * Builds the parameters shared by both merchant modifiers: the server environment name and the
 * merchant's business country. The keys are private to this file, so callers only see them through
 * the returned map.
 */
@file:JvmName("MerchantEnvironmentModifierKt")

package com.fenvevo.base.analytics.observability.modifiers

import com.fenvevo.base.analytics.observability.observabilityStringValueOrEmpty
import com.fenvevo.base.common.config.UserDetailsProvider
import com.fenvevo.base.common.environment.EnvironmentHandler
import com.fenvevo.observabilitylib.core.LogParameterValue

internal fun baseInfo(
    environmentHandler: EnvironmentHandler,
    userDetailsProvider: UserDetailsProvider,
): Map<String, LogParameterValue> {
    // Only the first character is uppercased, so "production" becomes "Production" and the rest
    // keeps its case. An empty name stays empty.
    val environmentName = environmentHandler.environmentName.replaceFirstChar { it.uppercase() }
    return mapOf(
        SUMUP_SERVER_ENVIRONMENT to LogParameterValue.StringLiteral(environmentName),
        SUMUP_MERCHANT_COUNTRY to userDetailsProvider.businessCountryCode.observabilityStringValueOrEmpty(),
    )
}

/**
 * Key for the [SumUp server environment][EnvironmentHandler.getEnvironmentName] the user is
 * currently using.
 */
private const val SUMUP_SERVER_ENVIRONMENT = "sumup.server.environment"
private const val SUMUP_MERCHANT_COUNTRY = "sumup.merchant.country"
