/*
 * Controls the on-device pinpad: opening its command link, the LED lights, night mode, UI locking,
 * and the accessibility modes and configurations it offers. It also acts as the payments
 * accessibility delegate.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityDelegate
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import java.util.concurrent.TimeUnit

/**
 * The on-device pinpad: its link, LEDs, UI lock and accessibility modes.
 */
internal interface PinpadManagerWrapper : PaymentsAccessibilityDelegate {
    /**
     * Null when the pinpad is not ready within [timeout].
     */
    fun openPinpad(timeout: Long, unit: TimeUnit): PinpadSocket?
    fun setLedLightsVisible(visible: Boolean)
    fun availableAccessibilityModes(): List<AccessibilityModeType>
    fun availableConfigurationsForAccessibilityMode(mode: AccessibilityModeType): List<AccessibilityModeConfig>
    fun setNightMode(mode: Int)
    fun silent(id: Long)
    fun lockUi()
    fun unlockUi()
}
