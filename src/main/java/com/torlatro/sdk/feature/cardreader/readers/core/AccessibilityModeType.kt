package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * The accessibility modes a reader or the payment screen can offer.
 */
enum class AccessibilityModeType { Speech, HighContrast }
