/*
 * Accepts a payload only if every mandatory name is a key in its namedCommands map.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

internal class ConfigurationValidatorImpl(val mandatoryNamedCommands: Set<String>) :
    ConfigurationValidator {
    override fun isValid(payload: ConfigPayload): Boolean {
        // An empty set accepts any payload.
        if (mandatoryNamedCommands.isEmpty()) return true
        return mandatoryNamedCommands.all { payload.namedCommands.containsKey(it) }
    }
}
