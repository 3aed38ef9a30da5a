/*
 * Builds the pairing flow's components from one shared set of dependencies. createReaderSettings
 * is the only public entry. It hands ReaderSettings function references instead of ready-made
 * objects, so the info loader, model picker, scanner and bonder are each built only when the
 * settings flow calls for them. Every such call builds a new instance.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import android.content.Context
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.le.createBluetoothLe
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import java.util.UUID

/**
 * Holds the collaborators that the private factories below share. The availability checker is
 * nullable and is passed through unchanged to the info loader and the scanner.
 */
internal class PairingManagerImpl(
    private val context: Context,
    private val readersManager: ReadersManager,
    private val analytics: Analytics,
    private val keysStorage: EncryptionKeysStorage,
    private val bluetooth: Bluetooth,
    private val userConfig: State<UserConfig?>,
    private val eventsLoop: EventsLoop,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
    private val usbManager: UsbManager,
    private val v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
    private val transactionsManager: TransactionsManager
) : PairingManager {

    /**
     * Takes the reader's name, address and color from the Device the user chose, so the bonder's
     * reader identity matches the scanned device.
     */
    private fun createReaderBonder(model: ReaderModel, device: Device): ReaderBonder = ReaderBonder.create(
        context,
        bluetooth,
        readersManager,
        keysStorage,
        model,
        device.name,
        device.address,
        device.color,
        userConfig,
        usbManager,
        transactionsManager
    )

    private fun createReaderInfoLoader(): ReadersInfoLoader =
        ReadersInfoLoader.create(eventsLoop, readersManager, readerConnectionAvailabilityChecker)

    /**
     * Gets createReaderScanner as a function, so the model picker can build a scanner for
     * whichever model is picked.
     */
    private fun createReaderModelPicker(): ReaderModelPicker =
        ReaderModelPicker.create(userConfig, eventsLoop, v3ReaderBetaFlagManager, ::createReaderScanner)

    /**
     * Each call creates a fresh BluetoothLe from the context, so no two scanners share an LE
     * instance.
     */
    private fun createReaderScanner(model: ReaderModel): ReaderScanner =
        ReaderScanner.create(
            model,
            bluetooth,
            createBluetoothLe(context),
            readerConnectionAvailabilityChecker
        )

    /**
     * Each settings instance gets a new random UUID, so two calls never share an identifier.
     */
    override fun createReaderSettings(): ReaderSettings = ReaderSettings.create(
        UUID.randomUUID(),
        readersManager,
        analytics,
        ::createReaderInfoLoader,
        ::createReaderModelPicker,
        ::createReaderScanner,
        ::createReaderBonder,
        eventsLoop
    )
}
