/*
 * Configures a DatecsReaderV2 over a TransportDevice and QueueLoop using the kit's network and
 * backend, then inspects what reached the backend, the device and storage. configure registers the
 * configurator and the update-descriptor fetcher for the reader's tag and model. It then sends
 * Connect, SetupEncryption and GetInfo, draining the loop after each so queued work runs before
 * the next command. The backend's readerUpdateAvailable flag decides whether the configured state
 * carries a Preparing update or UpToDate.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.await
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryptionImpl
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV2
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.QueueLoop
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.TransportDevice
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcherImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.UpdateDebugger
import com.torlatro.sdk.meta.Platform
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.crypto.spec.SecretKeySpec

/**
 * A V2 reader (over a stand-in transport) configured by the stand-in backend, with the update
 * descriptors fetched after it.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderConfiguratorTest {
    private val kit = PaymentTestKit()
    private val loop = QueueLoop()
    private val device = TransportDevice()
    /**
     * The configurator writes into this storage's configuration, which the first test reads back
     * once the reader is configured.
     */
    private val storage = Storage.create(kit.context, "device-1")

    @After
    fun close() = kit.close()

    private fun configure(): ReaderState.Configured {
        // Dispatchers.Unconfined starts the reader's coroutines in the calling thread, so work
        // they launch proceeds during the call that triggered it.
        val reader = DatecsReaderV2(Dispatchers.Unconfined, "Reader 2", "AA:01", ReaderColor.Black, kit.userConfigState, device, loop)
        val configurator = ReaderConfiguratorImpl(
            storage.configuration, kit.networkModule, kit.appInfo, Platform, kit.locationInfo, kit.userConfigState,
            kit.translations, loop, kit.transactionsManager.offlinePaymentManager
        )
        val fetcher = DatecsUpdateDescriptorsFetcherImpl(kit.networkModule, kit.translations, loop, UpdateDebugger.updateDebugger)
        // Registration comes before any command below, so both are attached to the reader before
        // it connects.
        listOf(configurator, fetcher).forEach { it.register("AA:01", ReaderModel.DatecsV2, reader) }
        listOf(
            ManagerReaderCommand.Connect,
            DatecsReaderCommand.SetupEncryption(ChannelEncryptionImpl(SecretKeySpec(ByteArray(16), "AES"))),
            ManagerReaderCommand.GetInfo,
        ).forEach { reader.command(it); loop.drain() }
        // Draining inside the awaited block lets queued loop work advance on every check until the
        // reader reports Configured.
        return await { loop.drain(); reader.state.value as? ReaderState.Configured }
    }

    @Test
    fun aReaderIsConfiguredByTheBackendAndPreparesTheUpdateItOffers() {
        kit.backend.readerUpdateAvailable = true
        val configured = configure()

        // One round with the reader's answer to 0x0701, then the update's two commands on the reader.
        assertEquals(listOf("datecs/config", "datecs/config"), kit.backend.requests.filter { it == "datecs/config" })
        // shr 8 keeps the high byte, so only commands with high byte 6 or 7 remain: 0x0701 shr 8
        // is 7, while 0x0601 and 0x0602 give 6.
        assertEquals(listOf(0x0701, 0x0601, 0x0602), device.commands.filterIsInstance<Int>().filter { it shr 8 in 6..7 })
        val status = configured.stats.updateStatus as DatecsSoftwareUpdater.Status.Preparing
        assertEquals(2, status.responses.size)
        assertArrayEquals(byteArrayOf(6, 3, 0, 0, 0), status.context.finalizeCommand.builder().build())

        // The !! turns a missing configuration under these keys into an exception, failing the
        // test.
        val stored = storage.configuration.get("AA:01", "user-1", "h1", 22)!!
        assertEquals(ReaderSoftwareUpdate.Available, stored.softwareUpdate)
    }

    @Test
    fun aReaderWithNoUpdateOfferedIsUpToDate() {
        // With readerUpdateAvailable left unset, the configured state reports the UpToDate
        // singleton.
        assertSame(ReaderUpdateStatus.UpToDate, configure().stats.updateStatus)
    }
}
