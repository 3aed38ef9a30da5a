/*
 * Keeps one ReaderTransport per reader connection and routes commands, events and state flows to
 * it, using the same string keys as the connection map. The transports StateFlow is folded from
 * transportReaderWriterRepository.connections. Each new connections map keeps transports whose
 * connection id is unchanged, closes the rest and builds new ones through the factory. Other
 * methods either read transports.value for an immediate lookup or observe transports to wait for a
 * connection, a disconnection or a USB device. Bluetooth connect and cancel requests go to
 * bluetoothConnectionRequestsRepository before any wait on transports.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderTransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth.BluetoothConnectionRequest
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth.BluetoothConnectionRequestsRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.CoroutineContext

internal class ReaderTransportRepositoryImpl(
    ioDispatcher: CoroutineDispatcher,
    private val transportReaderWriterRepository: TransportReaderWriterRepository,
    private val readerTransportFactory: ReaderTransport.Factory,
    private val bluetoothConnectionRequestsRepository: BluetoothConnectionRequestsRepository,
) : ReaderTransportRepository, CoroutineScope {
    /**
     * SupervisorJob keeps a failing child from cancelling the scope that holds the eagerly shared
     * flows below.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + SupervisorJob()

    private val logger: Log = Log["ReaderTransportRepository"]
    private val mutex = Mutex()

    /**
     * True when the list holds a Usb or a Dock entry for this device; the check relies on equality
     * of ReaderTransportType values.
     */
    private fun containsUsbDevice(
        readerTransportTypes: List<ReaderTransportType>,
        usbDevice: UsbDevice,
    ) = readerTransportTypes.contains(ReaderTransportType.Usb(usbDevice)) ||
        readerTransportTypes.contains(ReaderTransportType.Dock(usbDevice))

    /**
     * Example: previous {A to t1 with id 1} and new connections {A with id 2, B with id 3}. A is
     * stale, so t1 is closed, and the result is {A to a new transport, B to a new transport}. A
     * key missing from the new map counts as stale whenever its old id is not null. Eager start
     * keeps the map current even with no collectors.
     */
    private val transports = transportReaderWriterRepository.connections
        .scan(emptyMap<String, ReaderTransport>()) { p, conn ->
            // Transports whose connection has gone or changed are closed and replaced
            val stale = p.filterKeys { conn[it]?.id != p.getValue(it).readerConnection.id }

            stale.forEach { it.value.close() }

            val prev = p - stale.map { it.key }

            conn.mapValues { (k, v) ->
                prev[k] ?: readerTransportFactory.create(v)
            }
        }.stateIn(this, SharingStarted.Eagerly, emptyMap())

    /**
     * Picks the first key that contains readerName as a substring, so "R1" also matches "R12".
     * Emits null while no key matches.
     */
    private fun transportWithReaderInfoByName(readerName: String) =
        transports.map { rt -> rt.keys.firstOrNull { it.contains(readerName) }?.let { rt[it] } }

    /**
     * Derived from transports, so a connection is published only after its transport exists.
     */
    override val connections = transports
        .map { p -> p.mapValues { (_, v) -> v.readerConnection } }
        .stateIn(this, SharingStarted.Eagerly, emptyMap())

    override suspend fun disconnect(
        serialNumber: String,
        bluetoothAddress: String?,
    ) {
        // The pending Bluetooth request is cancelled even when no transport exists yet.
        bluetoothAddress?.let {
            bluetoothConnectionRequestsRepository.requests.send(BluetoothConnectionRequest.Cancel(it))
        }
        // The id is captured before disconnecting so the wait can tell when the entry is removed
        // or replaced by one with another id.
        val id = transports.value[serialNumber]?.readerConnection?.id ?: return
        transportReaderWriterRepository.disconnect(serialNumber)
        waitUntilDisconnectionInternal(serialNumber, id)
    }

    /**
     * Null when no transport exists for the serial number.
     */
    override fun events(serialNumber: String) = transports.value[serialNumber]?.events

    /**
     * Gives up after 10 seconds and returns null. flatMapLatest restarts on each new transport
     * map, and combine re-checks whenever any transport's type list changes.
     */
    override suspend fun findReaderWithConnectionByDevice(usbDevice: UsbDevice) =
        withTimeoutOrNull(10_000L) {
            transports
                .map { r -> r.values }
                .flatMapLatest { r ->
                    combine(r.map { t -> t.readerConnection.transportTypes.map { v -> t.readerConnection to v } }) { pairs ->
                        pairs.firstOrNull { (_, v) -> containsUsbDevice(v, usbDevice) }?.first
                    }
                }
                .firstOrNull { it != null }
        }

    /**
     * Emits null while no transport matches. Repeated values are dropped.
     */
    override fun readerPowerOnState(readerName: String) =
        transportWithReaderInfoByName(readerName)
            .flatMapLatest { r -> r?.poweredOn ?: flowOf(null) }
            .distinctUntilChanged()

    override fun readerTransportTypeState(readerName: String) =
        transportWithReaderInfoByName(readerName)
            .flatMapLatest {
                // Emits the transportType of the first entry, or null for an empty list, and
                // nothing while no transport matches.
                it?.readerConnection?.transportTypes?.map { types -> types.firstOrNull()?.transportType }
                    ?: emptyFlow()
            }

    private suspend fun waitUntilDisconnectionInternal(serialNumber: String, connectionId: String?) {
        // Completes at once if the id already differs, because the StateFlow replays its current
        // value.
        transports.filter { it[serialNumber]?.readerConnection?.id != connectionId }.first()
    }

    /**
     * Returns null without sending when no transport exists.
     */
    override suspend fun sendCommand(serialNumber: String, command: CroneCommand) =
        transports.value[serialNumber]?.send(command)

    override suspend fun sendCommandWithoutResponse(serialNumber: String, command: CroneCommand) =
        transports.value[serialNumber]?.sendWithoutResponse(command)

    /**
     * Does nothing when no transport exists.
     */
    override fun setEncryption(serialNumber: String, encryption: ChannelEncryption) =
        transports.value[serialNumber]?.setEncryption(encryption) ?: Unit

    override suspend fun waitUntilConnection(
        bluetoothAddress: String,
        readerName: String,
        readerModel: ReaderModel,
    ): ReaderInfo {
        bluetoothConnectionRequestsRepository.requests.send(
            BluetoothConnectionRequest.Add(
                bluetoothAddress,
                readerModel,
            ),
        )

        // Waits with no timeout until a transport whose key contains the name exposes its info.
        return transportWithReaderInfoByName(readerName).mapNotNull { it?.readerConnection?.info }.first()
    }

    override suspend fun waitUntilDisconnection(serialNumber: String) {
        // Returns at once when no transport exists for the serial number.
        waitUntilDisconnectionInternal(serialNumber, transports.value[serialNumber]?.readerConnection?.id ?: return)
    }

    override suspend fun wakeUpReader(serialNumber: String): Boolean {
        // Returns false without waking anything when no transport exists.
        val readerTransport = transports.value[serialNumber] ?: return false
        return readerTransport.wakeUp()
    }
}
