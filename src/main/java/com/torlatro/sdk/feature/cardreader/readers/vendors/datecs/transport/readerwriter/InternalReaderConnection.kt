/*
 * Multiplexes one card reader over several transports. Each added TransportReaderWriter gets
 * coroutines that pump its incoming bytes into shared channels for general data, power data and
 * charging notifications. Callers drain these channels through read, readPw and readCn. General
 * writes go to the first entry of an active list kept sorted by ascending priority value, while
 * charging-notification writes go to the first Bluetooth power transport. A mutex serialises
 * changes to the active list and all writes, and every change republishes the list's transport
 * types in transportTypes.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.io.toHexString
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.Channel.Factory.BUFFERED
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID
import kotlin.coroutines.CoroutineContext

internal class InternalReaderConnection(ioDispatcher: CoroutineDispatcher, parentJob: Job, val readerInfo: ReaderInfo) : CoroutineScope {

    /**
     * Job(parentJob) makes this scope a child of parentJob, so cancelling the parent also stops
     * every read loop launched here.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job(parentJob)

    val id: String = UUID.randomUUID().toString()

    private val logger = Log["ConnectedReader[TransportReaderWriterRepository]"]

    private val mutex = Mutex()

    /**
     * Kept sorted by ascending type.priority, so write and isTransportHigherOrEqualPriority only
     * look at the first entry.
     */
    private val activeReaderWriters = MutableStateFlow(listOf<ActiveReaderWriter>())

    private val readData = Channel<ByteArray>(BUFFERED)
    private val powerData = Channel<ByteArray>(BUFFERED)
    private val cnData = Channel<ByteArray>(BUFFERED)

    val transportTypes = MutableStateFlow(listOf<ReaderTransportType>())

    private fun List<ActiveReaderWriter>.asTransportTypes(): List<ReaderTransportType> = map { it.readerWriter.asTransportType }

    suspend fun disconnectAndClose() = mutex.withLock {
        logger.d("Disconnecting and closing $readerInfo")
        // Cancelling this scope's job stops every read loop first; the per-transport disconnect
        // below then only joins already-cancelled jobs before disconnecting each transport.
        coroutineContext.job.cancelAndJoin()
        activeReaderWriters.value.forEach { it.disconnect() }
        updateActiveReaderWriters(emptyList())

        // After closing, read, readPw and readCn return whatever is still buffered, then null
        // instead of suspending.
        readData.close()
        powerData.close()
        cnData.close()
    }

    suspend fun disconnectFromDock() {
        mutex.withLock {
            deleteReaderWriter(TransportType.Dock)
        }
    }

    suspend fun hasReaderWriters() = mutex.withLock { activeReaderWriters.value.isNotEmpty() }

    /**
     * Returns false when no transport is active. For example, if the first active transport has
     * priority 2 and type has priority 1, the result is true.
     */
    suspend fun isTransportHigherOrEqualPriority(type: TransportType) = mutex.withLock { activeReaderWriters.value.firstOrNull()?.let { it.readerWriter.type.priority >= type.priority } ?: false }

    suspend fun write(data: ByteArray) = mutex.withLock {
        // Returns false when nothing is connected; otherwise returns the result of the
        // highest-priority transport's write.
        val activeReaderWriter = activeReaderWriters.value.firstOrNull() ?: return@withLock false
        val readerWriter = activeReaderWriter.readerWriter

        logger.d("Writing data to ${readerInfo.serialNumber} with type ${readerWriter.type}. Data: ${data.toHexString()} ")

        readerWriter.write(data)
    }

    /**
     * receiveCatching turns a closed, drained channel into null.
     */
    suspend fun read(): ByteArray? = readData.receiveCatching().getOrNull()

    suspend fun readCn(): ByteArray? = cnData.receiveCatching().getOrNull()

    suspend fun writeCn(data: ByteArray) = mutex.withLock {
        logger.d("Writing cn data to ${readerInfo}")
        // Returns false when no Bluetooth power transport is active.
        val powerTransportReaderWriter = powerTransportReaderWriter ?: return@withLock false
        powerTransportReaderWriter.writeCn(data)
    }

    suspend fun readPw(): ByteArray? = powerData.receiveCatching().getOrNull()

    suspend fun addReaderWriter(readerWriter: TransportReaderWriter) = mutex.withLock {
        logger.d("Adding reader writer ${readerWriter.type}")

        // Every transport gets a general data loop, but only a BluetoothPowerTransportReaderWriter
        // also gets the power and charging-notification loops below.
        val readJob = readerWriter.run {
            readInALoop("$DATA[${readerWriter.type}]", readData) {
                readerWriter.read()
            }
        }

        val readPowerJob = readerWriter.run {
            if (this is BluetoothPowerTransportReaderWriter) {
                readInALoop("$POWER_DATA[${readerWriter.type}]", powerData) {
                    readPw()
                }
            } else {
                null
            }
        }

        val readCnJob = readerWriter.run {
            if (this is BluetoothPowerTransportReaderWriter) {
                readInALoop("$CHARGING_NOTIFICATION_DATA[${readerWriter.type}]", cnData) {
                    readCn()
                }
            } else {
                null
            }
        }

        val reader = ActiveReaderWriter(readerWriter, readJob, readPowerJob, readCnJob)
        // sortedBy is stable, so transports with equal priority keep their insertion order. For
        // example, adding priority 2 to [1, 3] gives [1, 2, 3], and writes still go to the
        // priority-1 transport.
        updateActiveReaderWriters((activeReaderWriters.value + reader).sortedBy { it.readerWriter.type.priority })
    }

    /**
     * Runs until its job is cancelled; a null read is logged and retried after one second rather
     * than ending the loop.
     */
    private fun readInALoop(name: String, channel: Channel<ByteArray>, readBytes: suspend () -> ByteArray?) = launch {
        while (true) {
            val data = readBytes()
            if (data != null) {
                logger.d("$name is received: ${data.toHexString()}")
                channel.send(data)
            } else {
                logger.e("$name is null")
                // Wait a second before trying to read again
                delay(1_000)
            }
        }
    }

    /**
     * Expects the caller to hold the mutex, and removes every active transport of the given type,
     * not just the first.
     */
    private suspend fun deleteReaderWriter(type: TransportType) {
        activeReaderWriters.value.filter { it.readerWriter.type == type }.forEach {
            it.disconnect()
        }

        val manager = activeReaderWriters.value.filter { it.readerWriter.type != type }
        updateActiveReaderWriters(manager)
    }

    suspend fun deleteReaderWriter(readerWriter: TransportReaderWriter) = mutex.withLock {
        logger.d("Deleting reader writer ${readerWriter.type}")

        // Yields null when this exact transport is not active, and Unit after it is removed.
        val manager = activeReaderWriters.value.find { it.readerWriter == readerWriter } ?: return@withLock null

        manager.disconnect()

        updateActiveReaderWriters(activeReaderWriters.value - manager)
    }

    private fun updateActiveReaderWriters(list: List<ActiveReaderWriter>) {
        activeReaderWriters.value = list
        transportTypes.value = list.asTransportTypes()
    }

    /**
     * Recomputed from the current list on each access, so it picks the power transport with the
     * lowest priority value.
     */
    private val powerTransportReaderWriter: BluetoothPowerTransportReaderWriter?
        get() = activeReaderWriters.value.map {
            it.readerWriter
        }.filterIsInstance<BluetoothPowerTransportReaderWriter>().firstOrNull()

    /**
     * Bundles a transport with its read loop jobs. disconnect cancels and joins those loops before
     * disconnecting the transport, so no loop is still reading when the transport goes away.
     */
    private class ActiveReaderWriter(val readerWriter: TransportReaderWriter, val readJob: Job, val readPowerJob: Job?, val readCnJob: Job?) {
        suspend fun disconnect() {
            readJob.cancelAndJoin()
            readPowerJob?.cancelAndJoin()
            readCnJob?.cancelAndJoin()
            readerWriter.disconnect()
        }

        val type: TransportType
            get() = readerWriter.type
    }

    /**
     * Prefixes for the read loop names used in log messages.
     */
    companion object {
        private const val DATA = "Data"
        private const val POWER_DATA = "PowerData"
        private const val CHARGING_NOTIFICATION_DATA = "CnData"
    }
}
