/*
 * Declares which accessibility modes a payment may start in. create builds the implementation from
 * an Android context and a supplier of modes, which is passed as a function rather than as a fixed
 * list.
 */
package com.torlatro.sdk.feature.cardreader.payment.accessibility

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType

/**
 * The accessibility modes to offer at the start of a payment: none unless an accessibility service
 * of the device is on.
 */
interface AccessibilityServicesProxy {
    fun availableInitialAccessibilityModes(): List<AccessibilityModeType>

    companion object {
        fun create(context: Context, modes: () -> List<AccessibilityModeType>): AccessibilityServicesProxy =
            AccessibilityServicesProxyImpl(context, modes)
    }
}
