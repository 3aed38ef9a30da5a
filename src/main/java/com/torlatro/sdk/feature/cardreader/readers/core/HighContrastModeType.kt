/*
 * Each scheme is an AccessibilityModeConfig, so it can be passed as the setting chosen for the
 * high-contrast mode.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * The colour schemes of the high-contrast mode.
 */
enum class HighContrastModeType : AccessibilityModeConfig {
    HighContrastWhiteOnBlack,
    HighContrastBlackOnYellow,
    HighContrastBlackOnWhite,
    HighContrastWhiteOnBlue
}
