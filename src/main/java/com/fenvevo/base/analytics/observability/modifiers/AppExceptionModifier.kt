/*
 * Adds an is_exception flag set to true to exception logs. OtelNetworkAttributesMapperImpl removes
 * this key when it builds network attributes.
 */
package com.fenvevo.base.analytics.observability.modifiers

import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.core.modifier.ExceptionModifier
import javax.inject.Inject

/**
 * Marks exception logs with an exception flag parameter
 */
class AppExceptionModifier @Inject constructor() : ExceptionModifier {

    override val parameters: Map<String, LogParameterValue> by lazy {
        mapOf(
            "is_exception" to LogParameterValue.BooleanLiteral(true)
        )
    }
}
