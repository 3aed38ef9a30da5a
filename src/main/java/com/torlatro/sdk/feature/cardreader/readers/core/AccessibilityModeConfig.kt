package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * A setting chosen within an accessibility mode, such as a high-contrast colour scheme.
 */
interface AccessibilityModeConfig
