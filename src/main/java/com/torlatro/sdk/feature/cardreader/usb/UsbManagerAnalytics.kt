/*
 * Starts USB analytics reporting; create wires UsbManagerAnalyticsImpl to the given USB manager
 * and analytics sink on the IO dispatcher.
 */
package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.analytics.Analytics
import kotlinx.coroutines.Dispatchers

internal interface UsbManagerAnalytics {

    fun start()

    companion object {

        fun create(
            usbManager: UsbManager,
            analytics: Analytics
        ): UsbManagerAnalytics {
            return UsbManagerAnalyticsImpl(
                ioDispatcher = Dispatchers.IO,
                usbManager = usbManager,
                analytics = analytics
            )
        }
    }
}
