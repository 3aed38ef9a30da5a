/*
 * Finds card readers over Bluetooth LE and hands them to the base discovery repository through
 * three overrides. Add and Cancel requests from the shared channel become candidate events keyed
 * by address, and a fresh power-capable Bluetooth reader-writer is made per candidate. discover
 * connects within 5 seconds and enables notifications. It then takes reader info from the caller's
 * cache, else from stored readers, else by querying the device within 10 seconds. Any failure
 * disconnects the reader-writer and returns null; the companion wires default collaborators from
 * an Android Context.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth

import kotlinx.coroutines.flow.receiveAsFlow

import android.content.Context

import com.torlatro.sdk.feature.cardreader.bluetooth.le.BluetoothLe
import com.torlatro.sdk.feature.cardreader.bluetooth.le.createBluetoothLe
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.Device
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.CroneCommandParser
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.BluetoothPowerTransportReaderWriter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.BaseReaderDiscoveryRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.DiscoveryCandidateEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.DiscoveryResult
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

internal class BluetoothReaderDiscoveryRepository constructor(
    ioDispatcher: CoroutineDispatcher,
    private val bluetoothLe: BluetoothLe,
    private val connectionRequestsRepository: BluetoothConnectionRequestsRepository,
    private val readerWriterFactory: TransportReaderWriter.Factory,
    private val croneCommandParser: CroneCommandParser,
    private val storageProvider: () -> Storage?
) : BaseReaderDiscoveryRepository<String, BluetoothDiscoveryCandidate,
    BluetoothPowerTransportReaderWriter>() {
    override val tag: String = "BluetoothReaderDiscoveryRepository"

    /**
     * Returns null after disconnecting the reader-writer when connection, notification setup or
     * the reader-info lookup fails; on success the reader-writer stays open and is passed on
     * inside the result.
     */
    override suspend fun discover(
        candidate: BluetoothDiscoveryCandidate,
        readerWriter: BluetoothPowerTransportReaderWriter,
        cachedReaderInfo: ReaderInfo?
    ): DiscoveryResult? {
        val bluetoothAddress = candidate.bluetoothAddress
        val readerModel = candidate.readerModel
        logger.d("Connecting to bluetooth address: $bluetoothAddress, reader model: $readerModel")

        val device = Device(bluetoothAddress)
        // withTimeoutOrNull yields null if connecting takes over 5000 ms, so connected is true,
        // false or null, and only true counts as success below.
        val connected = withTimeoutOrNull(5000L) {
            bluetoothLe.connect(device)
        }

        // Because && short-circuits, notifications are enabled only after a successful connect,
        // and either failure leads to the same cleanup.
        if (!(connected == true && readerWriter.enableNotifications())) {
            logger.e("Cannot connect to bluetooth address: $bluetoothAddress")

            readerWriter.disconnect()
            return null
        }

        logger.d("Connected to bluetooth address: $bluetoothAddress, reader model: $readerModel")

        // Lookup order is the caller's info, then the stored readers list, then a live query; each
        // later step runs only if the earlier ones found nothing.
        var readerInfo = cachedReaderInfo

        // first check if we have reader info from the database, otherwise fetch it
        if (readerInfo == null) {
            // A null storage or reader list gives null here and falls through to the device query;
            // otherwise the first stored pair keyed by this address supplies serial, model and
            // color.
            readerInfo = storageProvider()?.readers?.query()
                ?.firstOrNull { it.first == bluetoothAddress }
                ?.second
                ?.let {
                    ReaderInfo(
                        serialNumber = it.serial,
                        readerModel = it.model,
                        readerColor = it.color,
                        bluetoothAddress = bluetoothAddress,
                    )
                }
        }

        if (readerInfo == null) {
            readerWriter.readCn()

            logger.d("Fetching reader info for bluetooth device: $candidate")

            // The 10-second limit covers both the write and the decoding reads; a timeout, a
            // failed write or a null decode all leave readerInfo null.
            readerInfo = withTimeoutOrNull(10_000L) {
                val success = readerWriter.write(croneCommandParser.encodeReaderInfoCommand())
                if (success) {
                    // The decoder pulls its bytes through the read lambda, and the decoded info
                    // gets the candidate's address, as the stored-info path also sets it.
                    croneCommandParser.decodeReaderInfo {
                        readerWriter.read()
                    }?.copy(bluetoothAddress = candidate.bluetoothAddress)
                } else {
                    null
                }
            }
        }

        if (readerInfo == null) {
            logger.e("Could not fetch reader info from bluetooth address: $bluetoothAddress")

            readerWriter.disconnect()
            return null
        } else {
            // A cold flow that emits nothing and completes once waitUntilDisconnection returns for
            // this device; every collector runs its own wait.
            val disconnectionFlow = flow<Unit> {
                bluetoothLe.waitUntilDisconnection(device)
            }

            logger.d("Got reader info from bluetooth address: $bluetoothAddress. Serial number: $readerInfo")

            return DiscoveryResult(readerInfo, readerWriter, disconnectionFlow)
        }
    }

    /**
     * Makes a new reader-writer on each call, bound to the candidate's address and model through
     * the factory.
     */
    override suspend fun readerWriter(candidate: BluetoothDiscoveryCandidate): BluetoothPowerTransportReaderWriter {
        return readerWriterFactory.createBluetooth(Device(candidate.bluetoothAddress), candidate.readerModel)
    }

    /**
     * receiveAsFlow drains the shared channel, so with several collectors each request reaches
     * only one; Add becomes Added with a new candidate and Cancel becomes Deleted, both keyed by
     * address.
     */
    override fun candidateEvents(): Flow<DiscoveryCandidateEvent<String, BluetoothDiscoveryCandidate>> {
        return connectionRequestsRepository.requests.receiveAsFlow()
            .map { request ->
                when (request) {
                    is BluetoothConnectionRequest.Add -> {
                        DiscoveryCandidateEvent.Added(
                            key = request.address,
                            candidate = BluetoothDiscoveryCandidate(
                                readerModel = request.readerModel,
                                bluetoothAddress = request.address
                            )
                        )
                    }
                    is BluetoothConnectionRequest.Cancel -> {
                        DiscoveryCandidateEvent.Deleted(
                            key = request.address
                        )
                    }
                }
            }
    }

    companion object {
        /**
         * One BluetoothLe instance serves both the factory and this repository, so connect and
         * waitUntilDisconnection act on the stack the reader-writers use; the request repository
         * is the process-wide singleton, and Storage.storage is read anew on every lookup.
         */
        fun create(context: Context): BluetoothReaderDiscoveryRepository {
            val bluetoothLe = createBluetoothLe(context)
            val usbManager = UsbManager.create(context)
            val delegatingReaderWriterFactory = TransportReaderWriter.FactoryImpl(
                bluetoothLe = bluetoothLe,
                usbManager = usbManager
            )
            return BluetoothReaderDiscoveryRepository(
                ioDispatcher = Dispatchers.IO,
                bluetoothLe = bluetoothLe,
                connectionRequestsRepository = BluetoothConnectionRequestsRepository.create(),
                readerWriterFactory = delegatingReaderWriterFactory,
                croneCommandParser = CroneCommandParser.FactoryImpl().create(),
                storageProvider = { Storage.storage }
            )
        }
    }
}
