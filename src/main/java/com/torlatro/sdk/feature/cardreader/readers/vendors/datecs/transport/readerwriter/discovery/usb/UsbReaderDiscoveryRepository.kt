/*
 * Discovers card readers attached over USB or a dock and keeps a random session id for each docked
 * reader. candidateEvents turns attachment events, preceded by the devices already attached, into
 * Added or Deleted candidates, filtered by the supported device lists and feature flags. discover
 * sends a reader-info command under a model-dependent timeout. On success it records a dock
 * session id and returns a result whose flow completes on disconnection; otherwise it disconnects
 * and drops the id. The session map is shared by discovery, detach handling and dockSessionId, and
 * every access to it goes through one mutex.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb

import android.content.Context

import com.torlatro.sdk.feature.cardreader.bluetooth.le.createBluetoothLe
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.CroneCommandParser
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.BaseReaderDiscoveryRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.DiscoveryCandidateEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.DiscoveryResult
import com.torlatro.sdk.feature.cardreader.usb.DeviceAttachmentEvent
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

import java.util.UUID

import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class UsbReaderDiscoveryRepository(
    private val usbManager: UsbManager,
    private val readerWriterFactory: TransportReaderWriter.Factory,
    private val croneCommandParser: CroneCommandParser,
    private val usbFeatureManager: UsbFeatureManager
) : BaseReaderDiscoveryRepository<UsbDevice, UsbDiscoveryCandidate, TransportReaderWriter>(), DockedReaderDevicesRepository {
    override val tag = "UsbReaderDiscoveryRepository"

    private val mutex = Mutex()
    /**
     * Holds an entry only for dock devices, from their first successful discover until a failed
     * discover or a detach.
     */
    private val dockedReaderSessionIds = mutableMapOf<UsbDevice, String>()

    override suspend fun discover(
        candidate: UsbDiscoveryCandidate,
        readerWriter: TransportReaderWriter,
        cachedReaderInfo: ReaderInfo?
    ): DiscoveryResult? {
        val device = candidate.usbDevice

        logger.d("Fetching reader info for usb device: $candidate")

        // Timeouts are in milliseconds: 2000 for DatecsV3 and 5000 for every other model.
        val timeout = when (candidate.readerModel) {
            ReaderModel.DatecsV3 -> 2000
            else -> 5000
        }.toLong()

        // When the time runs out, withTimeout throws TimeoutCancellationException out of discover.
        // The failure branch below therefore runs only when the write returns false or decoding
        // yields null.
        withTimeout(timeout) {
            // The Boolean from write gates the read: on false, takeIf gives null and no decoding
            // is attempted. The parser is passed readerWriter.read as a lambda rather than bytes
            // that were read in advance.
            readerWriter.write(croneCommandParser.encodeReaderInfoCommand())
                .takeIf { it }?.let {
                    croneCommandParser.decodeReaderInfo { readerWriter.read() }
                }
        } ?.also {
            addDockSessionId(device)
            logger.d("Fetched reader info for usb device: $device. Reader info: $it")
            // The disconnection flow is cold and emits nothing. It calls waitUntilDisconnection
            // only when collected and completes once that call returns.
            return DiscoveryResult(it, readerWriter, flow<Unit> { usbManager.waitUntilDisconnection(device) })
        } ?: run {
            logger.e("Cannot fetch reader info for usb device: $device")
            readerWriter.disconnect()
            // Removing the id means a later successful discover of the same dock creates a fresh
            // one, because addDockSessionId only fills absent entries.
            deleteDockSessionId(device)
            return null
        }
    }

    /**
     * Each call asks the factory for a new USB reader-writer for the candidate's device.
     */
    override suspend fun readerWriter(candidate: UsbDiscoveryCandidate): TransportReaderWriter =
        readerWriterFactory.createUsb(candidate.usbDevice)

    /**
     * A no-op for non-dock devices and for docks that already have an id. For example, two
     * successful discovers of one dock keep the id made by the first.
     */
    private suspend fun addDockSessionId(usbDevice: UsbDevice) = mutex.withLock {
        if (usbDevice.isDock && !dockedReaderSessionIds.contains(usbDevice)) {
            logger.d("Creating session id for docked reader $usbDevice")

            dockedReaderSessionIds[usbDevice] = UUID.randomUUID().toString()
        }
    }

    /**
     * Returns the removed id, or null when the device had none, which is always the case for
     * non-dock devices.
     */
    internal suspend fun deleteDockSessionId(usbDevice: UsbDevice): String? = mutex.withLock {
        logger.d("Deleting session id for undocked reader")

        dockedReaderSessionIds.remove(usbDevice)
    }

    /**
     * The V3 lists are checked first, so a device listed for both V3 and V2 maps to DatecsV3.
     * Devices that pass the filter in candidateEvents are always in one of these lists, so the
     * throw is not reached from there.
     */
    private fun readerModel(usbDevice: UsbDevice) = when {
        (V3_SUPPORTED_USB_DEVICES + V3_SUPPORTED_DOCK_DEVICES).contains(usbDevice.toSupportedUsbDevice()) -> {
            ReaderModel.DatecsV3
        }
        V2_SUPPORTED_USB_DEVICES.contains(usbDevice.toSupportedUsbDevice()) -> {
            ReaderModel.DatecsV2
        }
        else -> {
            throw IllegalArgumentException("Unsupported reader model")
        }
    }

    override fun candidateEvents(): Flow<DiscoveryCandidateEvent<UsbDevice, UsbDiscoveryCandidate>> = usbManager.getDeviceAttachmentEvents()
        .onStart { // emit already attached devices
            usbManager.getAttachedDevices()
                .asFlow()
                .map { DeviceAttachmentEvent.Attached(it) }
                .let { emitAll(it) }
        }
        .filter {
            // The feature flags are read for each event. Detached events pass the same check, so
            // the flag values at detach time decide whether a Deleted event is produced.
            it.usbDevice.toSupportedUsbDevice().let { device ->
                (
                    V3_SUPPORTED_USB_DEVICES.contains(device) ||
                        (usbFeatureManager.multiConnectionFeature.value && V3_SUPPORTED_DOCK_DEVICES.contains(device)) ||
                        (usbFeatureManager.usbTransportFeatureV2.value && V2_SUPPORTED_USB_DEVICES.contains(device))
                    )
            }
        }
        .map { event ->
            when (event) {
                is DeviceAttachmentEvent.Attached -> {
                    val model = readerModel(event.usbDevice)
                    DiscoveryCandidateEvent.Added(event.usbDevice, UsbDiscoveryCandidate(model, event.usbDevice))
                }
                is DeviceAttachmentEvent.Detached -> {
                    // The dock id is removed before Deleted is emitted, so dockSessionId already
                    // returns null when collectors see the removal.
                    deleteDockSessionId(event.usbDevice)
                    DiscoveryCandidateEvent.Deleted(event.usbDevice)
                }
            }
        }

    /**
     * Null for non-dock devices and for docks that have not yet had a successful discover.
     */
    override suspend fun dockSessionId(usbDevice: UsbDevice): String? =
        mutex.withLock { dockedReaderSessionIds.get(usbDevice) }

    companion object {
        private var repository: UsbReaderDiscoveryRepository? = null

        @Synchronized
        fun create(context: Context) = repository ?: run {
            val bluetoothLe = createBluetoothLe(context)
            val usbManager = UsbManager.create(context)
            // One UsbManager is shared by the repository and its reader-writer factory.
            UsbReaderDiscoveryRepository(
                usbManager = usbManager,
                readerWriterFactory = TransportReaderWriter.FactoryImpl(
                    bluetoothLe = bluetoothLe,
                    usbManager = usbManager
                ),
                croneCommandParser = CroneCommandParser.FactoryImpl().create(),
                usbFeatureManager = UsbFeatureManager.create()
            )
        }.also {
            repository = it
        }
    }
}
