/*
 * Builds Datecs Touch V1 readers and connects the parts of this vendor integration to the
 * transaction flow. Each Reader gets the info name, live accessibility queries bound to the
 * wrapper, the events loop and one shared transport. inject registers an observer on the readers
 * manager that holds the reader factory, then hands the same TransactionsManager to the UI locker,
 * the accessibility manager and the LED manager. The class acts as the SystemUi for its own
 * SystemUiLocker, so lock and unlock requests from the locker end in the wrapper.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsLedLightsManager
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.SystemUi
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.SystemUiLocker
import com.torlatro.sdk.feature.cardreader.peripherals.barcode.BarcodeScannerAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

internal class DatecsReaderTouchV1ManagerImpl(
    override val info: DatecsReaderTouchV1Info,
    override val accessibilityManager: PaymentsAccessibilityManager,
    override val transactionAccessibilityFactory: TransactionAccessibilityFactory,
    private val wrapper: PinpadManagerWrapper,
    private val analyticsReporter: BarcodeScannerAnalyticsReporter,
    private val eventsLoop: EventsLoop,
) : DatecsReaderTouchV1Manager, SystemUi {

    /**
     * The locker receives this instance as its SystemUi, so its lock requests call lockUi/unlockUi
     * below.
     */
    private val uiLocker = SystemUiLocker(this, eventsLoop)
    private val ledLightsManager =
        DatecsLedLightsManager({ wrapper.setLedLightsVisible(it) }, eventsLoop)

    /**
     * Created on the first createReader call, and the same transport is then reused by every
     * Reader this manager creates.
     */
    private val transport: ReaderTouchV1Transport by lazy {
        ReaderTouchV1TransportImpl(eventsLoop, wrapper)
    }

    /**
     * Method references are passed instead of lists, so a Reader asks the wrapper each time rather
     * than using values captured at creation.
     */
    override fun createReader(): Reader =
        DatecsReaderTouchV1(
            info.name,
            wrapper::availableAccessibilityModes,
            wrapper::availableConfigurationsForAccessibilityMode,
            eventsLoop,
            transport,
        )

    override fun inject(readersManager: ReadersManager, transactionsManager: TransactionsManager) {
        // The observer gets the factory rather than a ready Reader, so it decides when readers are
        // created; it is registered together with eventsLoop.
        readersManager.state.addObserver(ReadersManagerObserver(info, readersManager, ::createReader), eventsLoop)

        uiLocker.inject(transactionsManager)
        accessibilityManager.inject(transactionsManager)
        ledLightsManager.inject(transactionsManager)
    }

    override fun lockUi() {
        wrapper.lockUi()
    }

    override fun unlockUi() {
        wrapper.unlockUi()
    }
}
