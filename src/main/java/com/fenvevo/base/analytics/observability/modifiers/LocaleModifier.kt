/*
 * Supplies the device's current locale, as text, as a string parameter for events, exceptions and
 * traces.
 */
package com.fenvevo.base.analytics.observability.modifiers

import com.fenvevo.base.common.util.LocaleUtils
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.core.modifier.EventModifier
import com.fenvevo.observabilitylib.core.modifier.ExceptionModifier
import com.fenvevo.observabilitylib.core.modifier.TraceModifier
import javax.inject.Inject

internal class LocaleModifier @Inject constructor(
    private val localeUtils: LocaleUtils,
) : EventModifier,
    ExceptionModifier,
    TraceModifier {

    /**
     * The getter builds a new map on each read, so a locale change shows up in later records
     * without recreating the modifier.
     */
    override val parameters: Map<String, LogParameterValue>
        get() = mapOf(
            LOCALE_ID to LogParameterValue.StringLiteral(localeUtils.currentLocale().toString()),
        )

    companion object {
        private const val LOCALE_ID = "locale.id"
    }
}
