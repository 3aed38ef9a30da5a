/*
 * Keeps one reader device and its connection mode. It replaces the device when connect is asked
 * for a different mode or when no reader is connected. The transport listener turns transport
 * callbacks into changes of the current device's connected flag and into event bus posts. Bytes
 * the device sends go out through the transport built for it.
 */
package com.fenvevo.merchant.reader.cardreader

import android.content.Context
import com.fenvevo.analyticskit.RemoteConfig
import com.fenvevo.base.common.eventbus.EventBusWrapper
import com.fenvevo.merchant.reader.cardreader.events.CardReaderDeviceInfoEvent
import com.fenvevo.merchant.reader.cardreader.events.CardReaderErrorEvent
import com.fenvevo.merchant.reader.cardreader.events.CardReaderReadyEvent
import com.fenvevo.merchant.reader.cardreader.events.ReaderAlreadyConnectedEvent
import com.fenvevo.reader.core.CardReaderManager
import com.fenvevo.reader.core.Devices.CardReader
import com.fenvevo.reader.core.Devices.PinPlusReaderDevice
import com.fenvevo.reader.core.model.ConnectionMode
import com.fenvevo.reader.core.model.ReaderParameters
import com.fenvevo.reader.core.transport.Transport
import com.fenvevo.reader.core.transport.TransportListener
import javax.inject.Inject
import javax.inject.Singleton
import app.ble.BleUuids
import reader.protocol.TransportFactory

/**
 * Holds the card reader the module talks to: connects it over a transport made for the connection
 * mode, and posts on the event bus when it is ready, answers, or fails.
 */
@Singleton
class ReaderCoreManager @Inject constructor(
    private val context: Context,
    private val eventBusWrapper: EventBusWrapper,
    private val remoteConfig: RemoteConfig,
) : CardReaderManager {

    /**
     * Null before the first connect and after reset, and replaced on every connect that is not
     * answered early.
     */
    private var device: PinPlusReaderDevice? = null

    /**
     * Kept through reset, so cleanAndWakePinPlusDevice can reconnect in the same mode.
     */
    private var connectionMode: ConnectionMode? = null

    private val transportListener = object : TransportListener {
        override fun onTransportReady() {
            // Only a held device is marked connected and announced, so a ready signal while no
            // device is held posts nothing.
            device?.let {
                it.setConnected(true)
                eventBusWrapper.postEvent(CardReaderReadyEvent(it))
            }
        }

        // Every received block of bytes is posted as device info, whether or not a device is held.
        override fun onReceive(bytes: ByteArray) {
            eventBusWrapper.postEvent(CardReaderDeviceInfoEvent(bytes))
        }

        // A fatal error posts an error event even when no device is held. A plain disconnect only
        // clears the connected flag and posts nothing.
        override fun onFatalTransportError() {
            device?.setConnected(false)
            eventBusWrapper.postEvent(CardReaderErrorEvent())
        }

        override fun onTransportDisconnected() {
            device?.setConnected(false)
        }

        override fun onMessageSent() = Unit

        override fun onReaderSleeping(isSleeping: Boolean) = Unit

        override fun installInitTimeout() = Unit

        override fun cancelInitTimeout() = Unit
    }

    /**
     * False with no device held, as well as with a device that is not connected.
     */
    fun isCardReaderConnected(): Boolean = device?.isConnected() == true

    fun getDevice(): CardReader? = device

    /**
     * Connects the reader in [mode]; a connected reader is kept and announced again.
     */
    fun connect(mode: ConnectionMode) {
        // Example: connected over BLUETOOTH_SMART and asked for BLUETOOTH_SMART again, this posts
        // ReaderAlreadyConnectedEvent and keeps the device. Asked for another mode, or while
        // disconnected, it drops the old device and builds a new one.
        if (isCardReaderConnected() && mode == connectionMode) {
            eventBusWrapper.postEvent(ReaderAlreadyConnectedEvent())
            return
        }
        reset()
        connectionMode = mode
        // lateinit lets the device's send lambda refer to the transport before it is assigned. The
        // lambda reads it only when called.
        lateinit var transport: Transport
        // The device exists before the transport, which may report on its listener while it is
        // being made.
        device = PinPlusReaderDevice { bytes -> transport.send(bytes) }
        // Over Bluetooth the PIN+ family's service is used; a cable needs none.
        val serviceUuid = if (mode == ConnectionMode.BLUETOOTH_SMART) BleUuids.extraServiceUuid else null
        // This manager is passed to the factory as the CardReaderManager the transport works with.
        transport = TransportFactory.createTransport(context, transportListener, ReaderParameters(mode, serviceUuid), remoteConfig, this)
    }

    /**
     * Wakes a sleeping PIN+ reader by connecting it again in the last connection mode.
     */
    fun cleanAndWakePinPlusDevice() {
        // Falls back to BLUETOOTH_SMART when no connect has run yet.
        val mode = connectionMode ?: ConnectionMode.BLUETOOTH_SMART
        // Dropping the device first makes isCardReaderConnected false, so connect below always
        // builds a new device instead of posting already-connected.
        device?.disconnect()
        device = null
        connect(mode)
    }

    /**
     * Disconnects and drops the device but keeps connectionMode.
     */
    fun reset() {
        device?.disconnect()
        device = null
    }
}
