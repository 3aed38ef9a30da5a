package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * A setting of an accessibility mode that a reader offers, such as one high-contrast scheme.
 */
interface AccessibilityModeConfig
