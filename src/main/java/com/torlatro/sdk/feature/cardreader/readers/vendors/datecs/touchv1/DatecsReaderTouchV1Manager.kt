/*
 * Builds the touch-reader manager for the current device. create reads DatecsReaderTouchV1Info,
 * and on touch hardware it builds one PinpadManagerWrapperImpl shared by the accessibility
 * services proxy, the transaction accessibility factory, the payments accessibility manager and
 * the manager implementation. It also builds a barcode analytics reporter tagged with info.tag. On
 * other hardware it returns a not-supported implementation that still carries info. Callers wire
 * in the readers and transactions managers through inject, and createReader may return null.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import O0.b_2
import android.content.Context
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.AccessibilityServicesProxy
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.peripherals.barcode.BarcodeScannerAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.meta.Platform

internal interface DatecsReaderTouchV1Manager {
    val info: DatecsReaderTouchV1Info
    val accessibilityManager: PaymentsAccessibilityManager
    val transactionAccessibilityFactory: TransactionAccessibilityFactory

    fun inject(readersManager: ReadersManager, transactionsManager: TransactionsManager)
    fun createReader(): Reader?

    companion object {
        fun create(context: Context, analytics: Analytics, eventsLoop: EventsLoop): DatecsReaderTouchV1Manager {
            val info = DatecsReaderTouchV1Info.create(context)

            return if (info.isDatecsReaderTouchHardware) {
                b_2.a(context)

                val pinpadManagerWrapperImpl =
                    PinpadManagerWrapperImpl(
                    null,
                    context = context,
                    areasReader = PinpadTouchAreasReader.create(context),
                    clock = Platform.clock
                    )

                // The accessibility modes and their configurations are read through method
                // references to the wrapper. They are therefore fetched each time they are asked
                // for, not captured once at creation.
                val aas = AccessibilityServicesProxy.create(context, pinpadManagerWrapperImpl::availableAccessibilityModes)
                val accessibilityFactory = TransactionAccessibilityFactory.create(aas, pinpadManagerWrapperImpl::availableConfigurationsForAccessibilityMode)

                val accessibilityManager = PaymentsAccessibilityManager.create(context, pinpadManagerWrapperImpl, eventsLoop)

                val barcodeReportBuilder = BarcodeScannerAnalyticsReporter.create(info.tag, analytics)

                DatecsReaderTouchV1ManagerImpl(
                    info = info,
                    accessibilityManager = accessibilityManager,
                    transactionAccessibilityFactory = accessibilityFactory,
                    wrapper = pinpadManagerWrapperImpl,
                    analyticsReporter = barcodeReportBuilder,
                    eventsLoop = eventsLoop
                )
            } else {
                DatecsReaderTouchV1ManagerNotSupportedHardImpl(info)
            }
        }
    }
}
