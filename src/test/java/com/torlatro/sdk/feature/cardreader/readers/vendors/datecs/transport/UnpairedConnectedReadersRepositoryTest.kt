/*
 * Checks that the repository of unpaired connected readers leaves out a docked reader whose serial
 * already belongs to a stored reader. The other docked reader should be offered as a
 * direct-pairing candidate, and withdrawn once it is marked handled. The transport and USB
 * collaborators are reflection proxies that answer a single member by name, so any other call
 * throws and fails the test.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import androidx.test.core.app.ApplicationProvider
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.storage.installMemoryKeyStore
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderTransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb.DockedReaderDevicesRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbDeviceType
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnpairedConnectedReadersRepositoryTest {
    init {
        installMemoryKeyStore()
    }

    /** An implementation of [T] that answers only [member], with [value]. */
    private inline fun <reified T> only(member: String, value: Any): T = Proxy.newProxyInstance(
        T::class.java.classLoader, arrayOf(T::class.java)
    ) { _, method, _ -> if (method.name == member) value else throw UnsupportedOperationException(method.name) } as T

    /**
     * Builds a connection whose only transport is a dock on the given USB device. The serial is
     * passed both as the connection's first argument and inside its ReaderInfo.
     */
    private fun docked(serial: String, dock: UsbDevice) = ReaderConnection(
        serial, ReaderInfo(serial, ReaderModel.DatecsV3, ReaderColor.Black, null),
        MutableStateFlow(listOf(ReaderTransportType.Dock(dock))),
    )

    @Test
    fun aDockedReaderThatIsNotPairedIsOfferedForDirectPairingUntilItIsHandled() = runBlocking {
        val storage = Storage.create(ApplicationProvider.getApplicationContext(), "device-1")
        // This stored reader has serial "0000000002", the same as the paired connection below, so
        // that connection counts as already paired.
        storage.readers.replace(
            "AA:02", CardReaderInfo(
                ReaderModel.DatecsV3, "Paired", ReaderColor.Black, "0000000002",
                ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(1, "1", "1"),
            )
        )
        val unpaired = docked("0000000001", UsbDevice(1, 0x0403, 0x6001, "Dock 1", UsbDeviceType.FT232R))
        val paired = docked("0000000002", UsbDevice(2, 0x0403, 0x6001, "Dock 2", UsbDeviceType.FT232R))
        // Answers only getConnections, the Kotlin getter name, with a map of both connections
        // keyed by id.
        val readerWriter = only<TransportReaderWriterRepository>(
            "getConnections", MutableStateFlow(mapOf(unpaired.id to unpaired, paired.id to paired))
        )
        val docks = object : DockedReaderDevicesRepository {
            override suspend fun dockSessionId(usbDevice: UsbDevice) = "session-${usbDevice.deviceId}"
        }
        // Storage is passed as a lambda, and the UsbManager proxy answers only a member named
        // "none", so any call the repository makes on it throws.
        val repository = UnpairedConnectedReadersRepositoryImpl(
            Dispatchers.IO, only<UsbManager>("none", Unit), docks, readerWriter, { storage }
        )

        // Of the two docked readers, only the one with no stored serial is listed as unpaired.
        assertEquals(listOf(unpaired), repository.unpairedReaders().first())
        // Candidates are produced on Dispatchers.IO. The timeout makes the test fail after five
        // seconds instead of hanging if none arrives.
        assertEquals(unpaired, withTimeout(5000) { repository.directPairCandidates.first() })

        repository.markDirectPairAsHandled(unpaired)
        // Marking the candidate handled clears the replay cache, so a collector that starts later
        // receives nothing.
        assertTrue(repository.directPairCandidates.replayCache.isEmpty())
    }
}
