/*
 * Builds one OpenTelemetry Attributes set from the parameters of every injected Modifier, so
 * network spans carry the same parameters that the modifiers add to logs. The is_exception key is
 * skipped, so the flag that AppExceptionModifier sets never reaches network attributes. Typed
 * numeric and boolean literals keep their native attribute type. Every other kind of value is
 * written through its rawValue.
 */
package com.fenvevo.base.analytics.observability.exporters.otel

import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.core.modifier.Modifier
import io.opentelemetry.api.common.Attributes
import javax.inject.Inject

class OtelNetworkAttributesMapperImpl @Inject constructor(
    private val modifiers: Set<@JvmSuppressWildcards Modifier>,
) : OtelNetworkAttributesMapper {

    /**
     * Keys listed here are dropped from every modifier before mapping, and the match is exact.
     */
    private val excludedAttributes: List<String> by lazy {
        listOf("is_exception")
    }

    override fun fromModifiersToAttributes(): Attributes = Attributes.builder()
        .apply {
            modifiers.forEach { modifier ->
                val params = modifier
                    .parameters
                    .filterKeys { !excludedAttributes.contains(it) }

                // Any value that is not one of the five typed literals, such as a StringLiteral,
                // falls to the else branch and is put from its rawValue.
                params.forEach { (key, param) ->

                    when (param) {
                        is LogParameterValue.BooleanLiteral -> put(key, param.value)
                        is LogParameterValue.FloatLiteral -> put(key, param.value)
                        is LogParameterValue.DoubleLiteral -> put(key, param.value)
                        is LogParameterValue.IntLiteral -> put(key, param.value)
                        is LogParameterValue.LongLiteral -> put(key, param.value)
                        else -> put(key, param.rawValue)
                    }
                }
            }
        }
        .build()
}
