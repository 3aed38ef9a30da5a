/*
 * Manages Bluetooth LE connections and scans through the wrapper layer. Open connections live in a
 * state flow map keyed by device; read, write and notification calls go through getConnection,
 * which returns the cached connection or opens one under a mutex. A watcher launched per
 * connection removes the map entry once the link drops. Concurrent scan callers share one
 * underlying scan whose service set is the union of all requested uuids; each collector adds its
 * uuids on start, removes them on completion and sees only results matching its own uuids.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.Device
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.Service
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.Characteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.descriptor.Descriptor
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.ManagerWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.ScanResultWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattWrapper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn

internal class BluetoothLeImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val managerWrapper: ManagerWrapper,
    private val connectionFactory: Connection.Factory,
) : BluetoothLe, CoroutineScope {
    /**
     * The SupervisorJob keeps one failing disconnect watcher or shared scan from cancelling the
     * others launched in this scope.
     */
    override val coroutineContext = ioDispatcher + SupervisorJob()

    private val logger = Log.get("BluetoothLe")

    /**
     * Guards every change to connections, so two concurrent connects to the same device produce a
     * single connection.
     */
    private val mutex = Mutex()
    /**
     * Serializes the read-modify-write updates of requestedScanServiceUuids made by scan
     * collectors.
     */
    private val scanMutex = Mutex()

    private val connections = MutableStateFlow<Map<Device, Connection>>(emptyMap())
    /**
     * A list rather than a set, so overlapping requests are counted: A asks for [x] and B for [x,
     * y], giving [x, x, y]; when A completes one x is removed, leaving [x, y], so the scanned set
     * is still {x, y}.
     */
    private val requestedScanServiceUuids = MutableStateFlow<List<String>>(emptyList())
    private var scanningServiceUuids = emptySet<String>()
    /**
     * Debounce merges rapid request changes into one decision after 500 ms. The filter keeps a
     * running scan when the set only shrinks: scanning {x, y} with a request of {x} keeps scanning
     * both, and collectors filter out the extra results. SharingStarted.Lazily starts at the first
     * collector and keeps running for the scope's lifetime.
     */
    private val sharedScanFlow = requestedScanServiceUuids
        .map { it.toSet() }
        .distinctUntilChanged()
        .debounce(500)
        // Only restart the scan when it has to stop or when new uuids are not yet being scanned
        .filter { it.isEmpty() || !scanningServiceUuids.containsAll(it) }
        .flatMapLatest {
            // Recorded before the new scan starts, so the filter above compares later requests
            // with what is actually being scanned.
            scanningServiceUuids = it

            if (it.isNotEmpty()) {
                logger.d("Starting scanning service uuids: $it")
                managerWrapper.scan(it)
            } else {
                logger.d("Stopped scanning")

                // Switching to an empty flow makes flatMapLatest cancel the previous scan, which
                // stops it.
                emptyFlow()
            }
        }
        .shareIn(this, SharingStarted.Lazily)

    /**
     * Waits for the first disconnected state, then clears the entry, if it is still this
     * connection's, under the same mutex as getConnection.
     */
    private fun GattWrapper.deleteOnDisconnect(device: Device) = connections.value[device].let { connection ->
        launch {
            connectedState
                .first { !it }

            mutex.withLock {
                disconnect()

                if (connections.value[device] === connection) connections.value -= device
            }
        }
    }

    /**
     * Returns null when the device is unknown, the connect fails, no services are found or the MTU
     * request fails. The lock is held through the whole connect, so connects to different devices
     * also run one at a time.
     */
    private suspend fun getConnection(device: Device) = mutex.withLock {
        connections
            .value[device]
            ?.let { return@withLock it }

        managerWrapper
            .getDevice(device.id)
            ?.connect()
            ?.let { wrapper ->
                try {
                    val services = wrapper.getServices().takeIf { it.isNotEmpty() }
                    if (services == null) {
                        wrapper.disconnect()

                        return@let null
                    }

                    val mtu = wrapper.requestMtu(512)
                    if (mtu == null) {
                        wrapper.disconnect()

                        return@let null
                    }

                    val connection = connectionFactory.create(
                        wrapper,
                        services,
                        mtu,
                    )
                    // Inserted before deleteOnDisconnect runs, so the watcher captures this new
                    // connection for its identity check.
                    connections.value += device to connection

                    wrapper
                        .deleteOnDisconnect(device)

                    connection
                } catch (e: CancellationException) {
                    wrapper.disconnect()

                    throw e
                }
            }
    }

    private fun ScanResultWrapper.toBluetoothScanResult(): ScanResult =
        ScanResult(type, address, name, rssi, bluetoothClass, manufacturerData, services)

    override suspend fun connect(
        device: Device
    ): Boolean = withContext(ioDispatcher) {
        getConnection(device) != null
    }

    override suspend fun disconnect(
        device: Device
    ) = withContext(ioDispatcher) {
        mutex.withLock {
            connections
                .value[device]
                ?.disconnect()

            connections.value -= device
        }
        Unit
    }

    override suspend fun read(
        device: Device,
        characteristic: Characteristic,
    ): ByteArray? = withContext(ioDispatcher) {
        getConnection(device)?.read(characteristic)
    }

    override fun scan(services: Set<Service>): Flow<ScanResult> {
        // Rejected before any flow is built.
        if (services.isEmpty()) throw IllegalArgumentException("Service set cannot be empty")

        val serviceUuids = services.map { it.uuid }

        logger.d("Requesting scan for service uuids: $serviceUuids")

        return sharedScanFlow
            .onStart {
                scanMutex.withLock {
                    requestedScanServiceUuids.value += serviceUuids
                }
            }
            .filter { it.services.intersect(serviceUuids).isNotEmpty() }
            .map { it.toBluetoothScanResult() }
            .onCompletion {
                logger.d("Deleting scanning request for service uuids: $serviceUuids")

                // The request must be removed even when the collector was cancelled
                withContext(NonCancellable) {
                    scanMutex.withLock {
                        requestedScanServiceUuids.value = requestedScanServiceUuids
                            .value.toMutableList()
                            .apply { serviceUuids.forEach { remove(it) } }
                    }
                }
            }
            .flowOn(ioDispatcher)
    }

    override suspend fun setNotificationsEnabled(
        device: Device,
        characteristic: Characteristic,
        descriptor: Descriptor,
        enabled: Boolean,
    ): Boolean = withContext(ioDispatcher) {
        getConnection(device)?.setNotificationsEnabled(
            characteristic,
            descriptor,
            enabled,
        ) ?: false
    }

    override suspend fun waitUntilDisconnection(
        device: Device
    ): Unit = withContext(ioDispatcher) {
        // Returns at once if the device has no connection entry; otherwise suspends until the
        // entry is removed by disconnect or by the watcher.
        connections.first { !it.containsKey(device) }
    }

    override suspend fun write(
        device: Device,
        characteristic: Characteristic,
        data: ByteArray,
    ): Boolean = withContext(ioDispatcher) {
        getConnection(device)?.write(characteristic, data) ?: false
    }
}
