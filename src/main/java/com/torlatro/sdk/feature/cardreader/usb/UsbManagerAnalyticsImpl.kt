/*
 * Reports each USB disconnection to analytics by collecting the manager's connection events on the
 * IO dispatcher and dispatching one fixed event per Disconnected event.
 */
package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

internal class UsbManagerAnalyticsImpl(
    ioDispatcher: CoroutineDispatcher,
    private val usbManager: UsbManager,
    private val analytics: Analytics
) : UsbManagerAnalytics, CoroutineScope {

    override val coroutineContext: CoroutineContext = ioDispatcher

    /**
     * Each call launches another collector, so calling it twice sends every disconnection twice.
     */
    override fun start() {
        logDeviceDisconnect()
    }

    private fun logDeviceDisconnect() {
        // The payload is an empty JSON object, so no detail from the disconnect event itself is
        // sent.
        usbManager.getDeviceConnectionEvents()
            .filterIsInstance<DeviceConnectionEvent.Disconnected>()
            .onEach { event ->
                analytics.dispatch(Gdp.Event("CardReader", "Usb", "Background", "Disconnected", JSONObject()))
            }.launchIn(this)
    }
}
