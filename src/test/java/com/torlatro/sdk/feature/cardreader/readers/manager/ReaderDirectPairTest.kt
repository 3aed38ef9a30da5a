/*
 * Checks that ReaderSettings, given DirectPairData for a USB-connected reader, skips scanning and
 * goes straight to Bonding with the given model, address, serial and pair type. It also checks
 * that the model's ReaderBonder starts connecting and that stopping the settings cancels that
 * bonder. The in-memory key store is installed in init, ahead of kit, because initialisers run in
 * declaration order.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.await
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairType
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings
import com.torlatro.sdk.feature.cardreader.readers.storage.installMemoryKeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderDirectPairTest {
    init {
        installMemoryKeyStore()
    }

    private val kit = PaymentTestKit()

    @After
    fun close() = kit.close()

    @Test
    fun aReaderPluggedInOverUsbGoesStraightToBonding() {
        // The user config is updated before readersManager() is called, so the manager starts from
        // a config that lists this reader identifier.
        kit.userConfigState.update { PaymentTestKit.userConfig(supportedReaders = listOf("com.zalsavel.reader.datecs.2")) }
        val manager = kit.readersManager()
        manager.action(ReadersManager.Action.Start)
        // Starting with nothing saved leaves the manager Empty, and pairing begins only once that
        // state is seen.
        await { manager.state.value as? ReadersManager.State.Empty }

        // The reader plugged in names its serial, colour, model and Bluetooth address: no scan.
        val settings = manager.pairingManager.createReaderSettings()
        settings.action(ReaderSettings.Action.Start(DirectPairData("0000123456", 1, ReaderModel.DatecsV2, "AA:01", DirectPairType.USB)))
        val bonding = await { settings.state.value as? ReaderSettings.State.Bonding }
        assertEquals(ReaderModel.DatecsV2, bonding.model)
        assertEquals("AA:01", bonding.device.address)
        assertEquals("0000123456", bonding.device.serial)
        assertEquals(DirectPairType.USB, bonding.directlyPairType)
        // The model's bonder is started: it connects to the reader.
        await { bonding.readerBonder.state.value as? ReaderBonder.State.Connecting }

        // Stop moves the settings to Invalid, and the bonder it had started ends Failed with
        // Cancelled; the test checks both, in that order.
        settings.action(ReaderSettings.Action.Stop)
        await { settings.state.value as? ReaderSettings.State.Invalid }
        assertEquals(ReaderBonder.Error.Cancelled, await { bonding.readerBonder.state.value as? ReaderBonder.State.Failed }.error)
    }
}
