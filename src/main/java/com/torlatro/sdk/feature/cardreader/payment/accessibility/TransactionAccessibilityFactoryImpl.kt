/*
 * Chooses the accessibility mode a transaction opens with. It asks the proxy for the available
 * modes, picks one, then asks the configurator for that mode's configs. Only a high-contrast
 * config leads to AccessibilityMode.HighContrast; every other path returns NotRequested.
 */
package com.torlatro.sdk.feature.cardreader.payment.accessibility

import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType

internal class TransactionAccessibilityFactoryImpl(
    private val accessibilityServicesProxy: AccessibilityServicesProxy,
    private val accessibilityConfigurator: (AccessibilityModeType) -> List<AccessibilityModeConfig>,
) : TransactionAccessibilityFactory {
    override fun initialAccessibilityConfig(): AccessibilityMode? {
        val modes = accessibilityServicesProxy.availableInitialAccessibilityModes()

        if (modes.isEmpty()) return AccessibilityMode.NotRequested

        // Speech wins whenever it is listed, even when it is not first; otherwise the first mode
        // is taken.
        val modeType = if (modes.contains(AccessibilityModeType.Speech))
            AccessibilityModeType.Speech
        else
            modes.firstOrNull() ?: return AccessibilityMode.NotRequested

        val modeConfigs = accessibilityConfigurator(modeType)

        // Only the first HighContrastModeType among the configs is used. If the chosen mode's
        // configs hold none, the result is NotRequested even though a mode was available.
        val highContrast = modeConfigs
            .filterIsInstance<HighContrastModeType>()
            .firstOrNull() ?: return AccessibilityMode.NotRequested

        return AccessibilityMode.HighContrast(highContrast)
    }
}
