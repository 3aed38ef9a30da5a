/*
 * Tracks a payment's accessibility mode: not requested, requested, or active as high contrast or
 * speech, each active mode holding its HighContrastModeType.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType

/**
 * The accessibility mode of a payment. Speech mode shows its screens in a high-contrast scheme
 * too, so both active modes carry one.
 */
sealed class AccessibilityMode {
    object NotRequested : AccessibilityMode() {
        override fun toString() = "NotRequested"
    }

    object Requested : AccessibilityMode() {
        override fun toString() = "Requested"
    }

    /**
     * Data classes, so two values of the same mode and type are equal.
     */
    data class HighContrast(val type: HighContrastModeType) : AccessibilityMode()

    data class SpeechMode(val type: HighContrastModeType) : AccessibilityMode()
}
