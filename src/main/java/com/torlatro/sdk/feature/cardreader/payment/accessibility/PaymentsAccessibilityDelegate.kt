/*
 * Declares the three device actions the payment flow needs for accessibility: switching the
 * reader's mode with its configuration, formatting amounts for speech, and speaking a message
 * under a numeric id.
 */
package com.torlatro.sdk.feature.cardreader.payment.accessibility

import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType

/**
 * The device side of the payment accessibility modes: switches the mode on the reader's screen and
 * speaks messages. A null mode turns accessibility off.
 */
interface PaymentsAccessibilityDelegate {
    fun setAccessibilityMode(mode: AccessibilityModeType?, config: AccessibilityModeConfig?)

    /** The amount in minor units, written as the speech engine reads it. */
    fun formatNumber(number: Long): String

    fun say(id: Long, message: CharSequence)
}
