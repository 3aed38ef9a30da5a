@file:JvmName("DeviceModifierKt")

package com.fenvevo.base.analytics.observability.modifiers

import android.content.Context
import com.fenvevo.base.analytics.observability.observabilityStringValueOrEmpty
import com.fenvevo.base.common.R
import com.fenvevo.base.common.config.model.DeviceInformation
import com.fenvevo.observabilitylib.core.LogParameterValue

/**
 * Add basic device and operative system specific information.
 */
fun DeviceInformation.baseInfo(context: Context): Map<String, LogParameterValue> = mapOf(
    "os.type" to LogParameterValue.StringLiteral(systemName.lowercase()),
    "sumup.device.kind" to LogParameterValue.StringLiteral(context.resources.getBoolean(R.bool.isTablet).let { if (it) "tablet" else "phone" }),
    "os.version.major" to systemVersion.split(".").getOrNull(0).observabilityStringValueOrEmpty(),
)
