package com.torlatro.sdk.feature.cardreader.readers.core

enum class HighContrastModeType : AccessibilityModeConfig {
    HighContrastWhiteOnBlack,
    HighContrastBlackOnYellow,
    HighContrastBlackOnWhite,
    HighContrastWhiteOnBlue,
}
