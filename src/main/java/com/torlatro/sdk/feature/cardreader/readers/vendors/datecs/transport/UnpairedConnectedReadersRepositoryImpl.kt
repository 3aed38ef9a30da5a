/*
 * Publishes card readers that are connected but whose serial is not among the stored paired
 * readers, each as a direct-pair candidate once per device attachment session. Connections from
 * the reader-writer repository are filtered by `unpairedReaders`. A collector started at
 * construction then keys each connection by its USB device and session id. It emits the ones not
 * yet in `reportedSessions` and records them. `markDirectPairAsHandled` shares that set and the
 * same mutex, so both paths update it one at a time.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb.DockedReaderDevicesRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.CoroutineContext

internal class UnpairedConnectedReadersRepositoryImpl(
    ioDispatcher: CoroutineDispatcher,
    private val usbManager: UsbManager,
    private val dockedReaderDevicesRepository: DockedReaderDevicesRepository,
    private val readerWriterRepository: TransportReaderWriterRepository,
    private val storageProvider: () -> Storage?,
) : UnpairedConnectedReadersRepository, CoroutineScope {
    /**
     * Coroutines started here, including the collector from `init`, run on `ioDispatcher`.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + SupervisorJob()

    private val logger = Log.get("UnpairedReadersRepository")

    /**
     * Replay of one with DROP_OLDEST keeps only the latest candidate for new subscribers and lets
     * `emit` return without suspending.
     */
    override val directPairCandidates = MutableSharedFlow<ReaderConnection>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Null once the replay cache has been reset.
     */
    private val cachedDirectPairCandidate: ReaderConnection?
        get() = directPairCandidates.replayCache.firstOrNull()
    /**
     * Only read or replaced inside `mutex`; `+=` builds a new set each time.
     */
    private var reportedSessions = setOf<UsbDeviceAttachmentSession>()
    private val mutex = Mutex()

    init {
        // Runs after the property initializers above, so the flow, set and mutex already exist
        // when collection starts.
        updateDirectPairCandidates()
    }

    // Keeps only sessions whose device is still attached with the same session id
    private suspend fun clearInvalidSessions() {
        // A session stored with id "a" stays while the lookup still returns "a". Once it returns
        // another id or null, the session is dropped, so that device can be reported again.
        reportedSessions = reportedSessions.filter {
            it.sessionId == getAttachmentSessionId(it.usbDevice)
        }.toSet()
    }

    private suspend fun getAttachmentSessionId(usbDevice: UsbDevice): String? =
        when {
            // Docks take their session id from the docked-devices repository, other devices from
            // the USB manager.
            usbDevice.isDock -> {
                dockedReaderDevicesRepository.dockSessionId(usbDevice)
            }

            else -> {
                usbManager.attachmentSessionId(usbDevice)
            }
        }

    private suspend fun getSession(connection: ReaderConnection): UsbDeviceAttachmentSession? {
        // Without an active USB device or a session id there is no session, so the connection is
        // neither reported nor marked as handled.
        val device = connection.activeUsbDevice ?: return null

        val sessionId = getAttachmentSessionId(device) ?: return null

        return UsbDeviceAttachmentSession(
            usbDevice = device,
            sessionId = sessionId
        )
    }

    fun isReaderUnpaired(serialNumber: String): Boolean {
        // With no storage the result is false, so no reader counts as unpaired.
        val storage = storageProvider() ?: return false
        val pairedReadersSerialNumbers =
            storage.readers.query().map { (_, reader) -> reader.serial }
        // With paired serials {"S1"}, "S2" gives true and "S1" gives false.
        return !pairedReadersSerialNumbers.toSet().contains(serialNumber)
    }

    private suspend fun List<ReaderConnection>.toSessionConnectionsMap() =
        mapNotNull { connection ->
            val session = getSession(connection) ?: return@mapNotNull null
            // If two connections yield an equal session, `toMap` keeps the later one.
            session to connection
        }.toMap()

    private fun updateDirectPairCandidates() {
        // `mapLatest` cancels the block still running for an older list when a newer one arrives.
        // Sessions recorded before the cancellation stay recorded.
        unpairedReaders().mapLatest { connections ->
            mutex.withLock {
                logger.d("New unpaired reader connections: $connections")
                connections.toSessionConnectionsMap()
                    .filter { !reportedSessions.contains(it.key) }
                    .forEach { (session, connection) ->
                        logger.d("Reporting direct pair for reader: ${connection.info.serialNumber}")
                        // Every new candidate is emitted, but only the last one stays in the
                        // replay cache.
                        directPairCandidates.emit(connection)
                        reportedSessions += session
                    }
                // No direct pair candidate anymore
                if (connections.map { it.info.serialNumber }
                        .contains(cachedDirectPairCandidate?.info?.serialNumber).not()
                ) {
                    directPairCandidates.resetReplayCache()
                }
                clearInvalidSessions()
            }
        }.launchIn(this)
    }

    override suspend fun markDirectPairAsHandled(connection: ReaderConnection?) {
        mutex.withLock {
            // A null connection, or one without a session, only clears the cached candidate.
            if (connection != null) getSession(connection)?.let { session ->
                logger.d("Marking reader ${connection.info.serialNumber} as direct pair is handled")
                reportedSessions += session
            }
            directPairCandidates.resetReplayCache()
        }
    }

    /**
     * Storage is queried again for each reader on every connections update.
     */
    override fun unpairedReaders(): Flow<List<ReaderConnection>> =
        readerWriterRepository.connections.map { connections ->
            connections.values.filter { isReaderUnpaired(it.info.serialNumber) }
        }
}
