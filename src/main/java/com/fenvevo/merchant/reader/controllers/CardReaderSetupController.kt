/*
 * Passes reader setup choices on. The connection mode and reader type go to the reader
 * preferences, USB discovery goes to its controller, and scans go to the core manager's connect.
 */
package com.fenvevo.merchant.reader.controllers

import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager
import com.fenvevo.reader.core.model.ConnectionMode
import javax.inject.Inject

/**
 * Sets a card reader up: how it is connected, and finding and connecting it.
 */
class CardReaderSetupController @Inject constructor(
    private val readerPreferencesManager: ReaderPreferencesManager,
    private val readerCoreManager: ReaderCoreManager,
    private val usbDiscoveryController: UsbDiscoveryController,
) {
    fun setConnectionMode(connectionMode: ConnectionMode) {
        // Stored by the enum constant's name, for example "BLUETOOTH_SMART".
        readerPreferencesManager.setConnectionType(connectionMode.name)
    }

    fun forgetSelectedReaderType() {
        // Null clears the saved reader type.
        readerPreferencesManager.setSavedReaderType(null)
    }

    /** Looks for the USB reader; the outcome is posted as a USB connection event. */
    fun onUsbInterfaceSelected() {
        usbDiscoveryController.discover()
    }

    /** Connects the reader in [connectionMode]; [isRetry] tells a repeated scan. */
    fun startDeviceScan(connectionMode: ConnectionMode, isRetry: Boolean) {
        // A scan is a connect, so scanning again in the same mode while connected only posts an
        // already-connected event.
        readerCoreManager.connect(connectionMode)
    }
}
