/*
 * Keeps a map from reader serial number to a live connection that can hold several transport
 * reader-writers, and publishes a read-only view of it. Discovery requests from every discovery
 * repository are merged and handled one at a time under the shared readers mutex, only once no
 * transaction is running. A successful discovery adds its reader-writer to the connection for that
 * serial number and starts a watcher that removes it when its disconnection flow emits. A
 * connection left with no reader-writers is closed and dropped, while reads and writes look it up
 * by serial number without taking the mutex.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.DiscoveryCandidate
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.DiscoveryResult
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.ReaderDiscoveryRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager

import kotlin.coroutines.CoroutineContext

internal class TransportReaderWriterRepositoryImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val usbFeatureManager: UsbFeatureManager,
    private val readersMutex: Mutex,
    private val readersTransactionState: StateFlow<Boolean>,
    private val discoveryRepositories: List<ReaderDiscoveryRepository>,
) : TransportReaderWriterRepository, CoroutineScope {

    /**
     * Parent job for the discovery collector, the disconnection watchers, the stateIn sharing and
     * every InternalReaderConnection created here, so cancelling it stops them all.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()

    private val logger = Log.get("TransportReaderWriterRepository")

    private val readerConnections = MutableStateFlow<Map<String, InternalReaderConnection>>(emptyMap())

    /**
     * Started eagerly in this scope so that value stays current without subscribers; each internal
     * connection is reduced to its id, reader info and transport types.
     */
    override val connections: StateFlow<Map<String, ReaderConnection>> = readerConnections
        .map {
            it.mapValues { (_, value) ->
                ReaderConnection(value.id, value.readerInfo, value.transportTypes)
            }
        }
        .stateIn(this, SharingStarted.Eagerly, emptyMap())

    init {
        // Init blocks run in declaration order, so this must stay below readerConnections, which
        // the launched collector reads.
        listenDiscoveryRequests()
    }

    private fun listenDiscoveryRequests() {
        // onEach suspends the collector until the block returns, so merged requests are processed
        // strictly one after another.
        discoveryRepositories.map { it.requests() }.merge().onEach { request ->
            lockReadersForDiscovery {
                logger.d("New discovery request: $request")
                // An earlier connection is matched by Bluetooth address rather than serial number;
                // it is null when nothing matches.
                val connection = readerConnections.value.values.firstOrNull {
                    it.readerInfo.bluetoothAddress == request.candidate.bluetoothAddress
                }
                if (!prepareReadersForDiscovery(request.candidate, connection)) {
                    logger.w("Discovery for $request is skipped")
                } else {
                    // Only the first result is used, and the earlier reader info, if any, is
                    // handed to the discovery flow; a flow that completes without emitting yields
                    // null.
                    val discoveryResult = request.discoveryFlow(connection?.readerInfo).firstOrNull()
                    if (discoveryResult != null) {
                        logger.d("Discovery is successful: $discoveryResult")
                        addReaderWriter(discoveryResult.info, discoveryResult.readerWriter)
                        deleteOnDisconnection(discoveryResult)
                    } else {
                        logger.e("Could not discover ${request.candidate}")
                    }
                }
            }
        }.launchIn(this)
    }

    private suspend fun addReaderWriter(readerInfo: ReaderInfo, readerWriter: TransportReaderWriter) {
        logger.d("Adding reader writer to reader to $readerInfo with transport type: ${readerWriter.type}")
        // Reusing the existing connection for the same serial number lets a second transport join
        // it instead of replacing it.
        val connection = readerConnections.value[readerInfo.serialNumber] ?: InternalReaderConnection(
            ioDispatcher,
            coroutineContext.job,
            readerInfo,
        )
        connection.addReaderWriter(readerWriter)
        // Assigning a new map (not mutating the old one) is what makes the StateFlow emit and
        // connections update.
        readerConnections.value += readerInfo.serialNumber to connection
    }

    private suspend fun deleteConnectedReader(readerConnection: InternalReaderConnection) {
        logger.d("Disconnecting from ${readerConnection.readerInfo.serialNumber}")
        readerConnection.disconnectAndClose()
        readerConnections.value -= readerConnection.readerInfo.serialNumber
        logger.d("Disconnected from ${readerConnection.readerInfo.serialNumber}")
    }

    /**
     * The watcher waits for the first disconnection event, then takes the mutex so the removal
     * cannot interleave with a discovery in progress.
     */
    private fun deleteOnDisconnection(discoveryResult: DiscoveryResult) = launch {
        discoveryResult.disconnectionFlow.first()
        readersMutex.withLock {
            deleteReaderWriter(discoveryResult.info.serialNumber, discoveryResult.readerWriter)
        }
    }

    private suspend fun deleteReaderWriter(serialNumber: String, readerWriter: TransportReaderWriter) {
        logger.d("Deleting reader writer from reader $serialNumber which has transport type: ${readerWriter.type}")
        // The connection may already be gone, for example closed by prepareReadersForDiscovery, in
        // which case nothing is done.
        val readerConnection = readerConnections.value[serialNumber] ?: return
        readerConnection.deleteReaderWriter(readerWriter)
        if (!readerConnection.hasReaderWriters()) {
            deleteConnectedReader(readerConnection)
        }
    }

    private suspend fun disconnectReader(serialNumber: String) {
        readerConnections.value[serialNumber]?.let { deleteConnectedReader(it) }
    }

    /**
     * Returns only while holding readersMutex, which finally releases after block. Example: a
     * transaction is running, so it waits for false; with readers connected it sleeps 3000 ms; if
     * a transaction started meanwhile, the value is true after locking, so it unlocks and loops.
     */
    private suspend fun lockReadersForDiscovery(block: suspend () -> Unit) {
        while (true) {
            logger.d("Waiting for transaction to be completed if any before discovery")
            // Wait for read/write process to be completed
            readersTransactionState.first { !it }
            // If there is at least one connected reader, wait for 3 seconds before locking the mutex.
            if (readerConnections.value.isNotEmpty()) {
                delay(3000L)
            }
            // We lock mutex and check again
            readersMutex.lock()
            // If there is no new transaction anymore we can discover
            if (!readersTransactionState.value) {
                logger.d("No transaction is ongoing, ready to discover")
                break
            }
            // If there is a new transaction, we unlock the mutex and retry
            logger.d("Transaction is still ongoing, trying again")
            readersMutex.unlock()
        }
        try {
            // Proceed to discovery
            block()
        } finally {
            readersMutex.unlock()
        }
    }

    /**
     * Returns true when discovery may proceed, after closing any conflicting connections unless
     * multiconnection applies; returns false, closing nothing, when any conflicting connection
     * rejects the candidate's transport type.
     */
    private suspend fun prepareReadersForDiscovery(
        discoveryCandidate: DiscoveryCandidate,
        readerConnection: InternalReaderConnection?,
    ): Boolean {
        // Search for readers that would be concurrently discovered (previous with same serial number)
        val serialNumber = readerConnection?.readerInfo?.serialNumber
        // Shadows the property. With a matched connection of serial "A" it keeps only connections
        // with serial "A"; with none, it keeps every connection of the candidate's reader model.
        val readerConnections = readerConnections.value.values.toList()
            .filter { serialNumber == null || serialNumber == it.readerInfo.serialNumber }
            .filter { serialNumber != null || it.readerInfo.readerModel == discoveryCandidate.readerModel }
        // We only handle if connection attempt is of same or higher priority in relation with other connections.
        if (!readerConnections.all { it.isTransportHigherOrEqualPriority(discoveryCandidate.transportType) }) {
            return false
        }
        // Multiconnection is allowed if flag is true and we have a DatecsV3 reader.
        val isMulticonnectionAllowed = usbFeatureManager.multiConnectionFeature.value &&
                discoveryCandidate.readerModel == ReaderModel.DatecsV3
        // If multiconnection is not allowed closing previous connections, otherwise multiconnection means not closing.
        if (!isMulticonnectionAllowed) readerConnections.forEach { deleteConnectedReader(it) }
        return true
    }

    /**
     * Takes the mutex so a manual disconnect cannot run during discovery or a disconnection
     * cleanup.
     */
    override suspend fun disconnect(serialNumber: String) = readersMutex.withLock {
        disconnectReader(serialNumber)
    }

    /**
     * Runs without the mutex and leaves the connection in the map.
     */
    override suspend fun disconnectFromDock(serialNumber: String) {
        logger.d("Disconnecting from dock $serialNumber")
        readerConnections.value[serialNumber]?.disconnectFromDock()
    }

    /**
     * Read calls return null when no connection exists for the serial number.
     */
    override suspend fun read(serialNumber: String): ByteArray? = readerConnections.value[serialNumber]?.read()

    override suspend fun readCn(serialNumber: String): ByteArray? = readerConnections.value[serialNumber]?.readCn()

    override suspend fun readPw(serialNumber: String): ByteArray? = readerConnections.value[serialNumber]?.readPw()

    /**
     * Returns false when there is no connection or the connection's write result is not true.
     */
    override suspend fun write(serialNumber: String, data: ByteArray): Boolean = readerConnections.value[serialNumber]?.write(data) == true

    override suspend fun writeCn(serialNumber: String, data: ByteArray): Boolean = readerConnections.value[serialNumber]?.writeCn(data) == true

}
