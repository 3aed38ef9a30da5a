/*
 * Serves as the touch reader manager on devices without the touch hardware. Every member answers
 * with null or does nothing, so callers get no reader, no accessibility delegate and no initial
 * mode, yet keep the same manager type.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityDelegate
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

/**
 * On a device that is not the touch hardware: no pinpad, no reader, no accessibility modes.
 */
internal class DatecsReaderTouchV1ManagerNotSupportedHardImpl(override val info: DatecsReaderTouchV1Info) : DatecsReaderTouchV1Manager {
    override val accessibilityManager = object : PaymentsAccessibilityManager {
        // A null delegate means there is no accessibility handling to forward to.
        override val delegate: PaymentsAccessibilityDelegate? = null

        override fun inject(transactions: TransactionsManager) = Unit
    }

    override val transactionAccessibilityFactory = object : TransactionAccessibilityFactory {
        override fun initialAccessibilityConfig(): AccessibilityMode? = null
    }

    /**
     * Injection is ignored because there is nothing to wire up.
     */
    override fun inject(readersManager: ReadersManager, transactionsManager: TransactionsManager) = Unit

    /**
     * Null tells the caller that no touch reader can be made on this device.
     */
    override fun createReader(): Reader? = null
}
