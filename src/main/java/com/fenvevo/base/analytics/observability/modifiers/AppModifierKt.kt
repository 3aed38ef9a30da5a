@file:JvmName("AppModifierKt")

package com.fenvevo.base.analytics.observability.modifiers

import com.fenvevo.base.common.config.model.DeviceInformation
import com.fenvevo.observabilitylib.core.LogParameterValue

/**
 * Add basic application related information.
 */
fun DeviceInformation.baseInfo(): Map<String, LogParameterValue> = mapOf(
    "sumup.app.version" to LogParameterValue.StringLiteral(appVersionName),
    "sumup.app.id" to LogParameterValue.StringLiteral(bundleIdentifier),
    "service.name" to LogParameterValue.StringLiteral("merchant-app")
)
