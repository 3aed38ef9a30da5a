/*
 * Declares how a new payment's starting accessibility mode is chosen. create joins the device's
 * service check with a function that maps each mode type to its configurations.
 */
package com.torlatro.sdk.feature.cardreader.payment.accessibility

import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType

/**
 * Gives the accessibility mode a new payment starts in, from the device's accessibility services
 * and the reader's modes.
 */
interface TransactionAccessibilityFactory {
    /**
     * Null when there is no mode to start in; TransactionsManagerImpl then uses
     * AccessibilityMode.NotRequested.
     */
    fun initialAccessibilityConfig(): AccessibilityMode?

    companion object {
        fun create(
            accessibilityServicesProxy: AccessibilityServicesProxy,
            accessibilityConfigurator: (AccessibilityModeType) -> List<AccessibilityModeConfig>,
        ): TransactionAccessibilityFactory = TransactionAccessibilityFactoryImpl(accessibilityServicesProxy, accessibilityConfigurator)
    }
}
