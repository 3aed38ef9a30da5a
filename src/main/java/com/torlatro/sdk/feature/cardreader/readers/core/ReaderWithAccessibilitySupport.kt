/*
 * Adds to Reader the list of accessibility modes this reader offers.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * A reader that offers accessibility modes (speech, high contrast) during a payment.
 */
interface ReaderWithAccessibilitySupport : Reader {
    fun modes(): List<AccessibilityModeType>
}
