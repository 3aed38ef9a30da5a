/*
 * Manages USB card-reader connections: it opens a device on the first read, write or connect,
 * keeps at most one connection per device, and closes it on request or when the wrapper reports a
 * detach. A single mutex guards the connection map and the attachment session ids. Connection
 * changes are published twice: as one-off Connected/Disconnected events and as a state flow
 * holding the current set of connected devices. Each attached device gets a random session id that
 * lasts until the device is seen as no longer attached.
 */
package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.usb.connection.ReadWriteEndpoints
import com.torlatro.sdk.feature.cardreader.usb.connection.UsbDeviceConnection
import com.torlatro.sdk.feature.cardreader.usb.connection.UsbDeviceConnectionFactory
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbManagerWrapper

import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

internal class UsbManagerImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val usbManagerWrapper: UsbManagerWrapper,
    private val deviceConnectionFactory: UsbDeviceConnectionFactory
) : CoroutineScope, UsbManager {

    /**
     * The detach listener started in init runs in this scope, on the IO dispatcher.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()
    /**
     * With no replay and no buffer, emit drops the event when nobody collects and otherwise
     * suspends until every collector has taken it. Here that happens while the mutex is still
     * held.
     */
    private val deviceConnectionEvents: MutableSharedFlow<DeviceConnectionEvent> = MutableSharedFlow()
    private val connectedDevices: MutableStateFlow<Set<UsbDevice>> = MutableStateFlow(emptySet())
    private val logger = Log.get("UsbManager")
    private val mutex = Mutex()
    /**
     * Both maps are read and changed only under the mutex.
     */
    private val deviceConnections = mutableMapOf<UsbDevice, UsbDeviceConnection>()
    private val attachmentSessionIds = mutableMapOf<UsbDevice, String>()

    init {
        disconnectOnDetach()
    }

    override fun getDeviceAttachmentEvents() = usbManagerWrapper.deviceAttachmentEvents

    override fun getDeviceConnectionEvents(): SharedFlow<DeviceConnectionEvent> = deviceConnectionEvents

    override fun getConnectedDevices(): StateFlow<Set<UsbDevice>> = connectedDevices

    /**
     * With hasPermission false, every attached device is returned. With true, only devices the
     * wrapper reports permission for are returned.
     */
    override fun getAttachedDevices(hasPermission: Boolean): List<UsbDevice> {
        usbManagerWrapper.flushCachedDeviceAttachmentEvents()
        return usbManagerWrapper.attachedDevices
            .filter {
                if (hasPermission) {
                    usbManagerWrapper.hasPermission(it)
                } else {
                    true
                }
            }
            .map { it.toUsbDevice() }
    }

    /**
     * Returns null when no session id is recorded, for example for a device that was never
     * connected or closed while attached.
     */
    override suspend fun attachmentSessionId(usbDevice: UsbDevice) = withContext(ioDispatcher) {
        mutex.withLock { attachmentSessionIds[usbDevice] }
    }

    /**
     * The session id is refreshed even when the device has no connection, so closing a detached
     * device still drops its id.
     */
    override suspend fun close(usbDevice: UsbDevice) = mutex.withLock {
        updateAttachmentSessionId(usbDevice)

        val connection = deviceConnections.remove(usbDevice)
        if (connection == null) {
            return@withLock
        }

        connection.close()
        logger.d("Connection is closed for device: $usbDevice")
        deviceConnectionEvents.emit(DeviceConnectionEvent.Disconnected(usbDevice))
        // A copy of the keys is published, so later changes to the map do not change the value
        // already emitted.
        connectedDevices.value = deviceConnections.keys.toSet()
    }

    /**
     * True if a connection already existed or was just created.
     */
    override suspend fun connect(usbDevice: UsbDevice) = withContext(ioDispatcher) {
        connectInternal(usbDevice) != null
    }

    /**
     * Connects on demand, then suspends until the connection delivers data. It returns null if
     * connecting fails or the data channel is closed.
     */
    override suspend fun read(usbDevice: UsbDevice): ByteArray? = withContext(ioDispatcher) {
        val connection = connectInternal(usbDevice) ?: return@withContext null

        try {
            return@withContext connection.dataChannel.receive()
        } catch (e: ClosedReceiveChannelException) {
            return@withContext null
        }
    }

    override suspend fun write(usbDevice: UsbDevice, data: ByteArray): Boolean = withContext(ioDispatcher) {
        val connection = connectInternal(usbDevice) ?: return@withContext false

        return@withContext connection.write(data).await()
    }

    /**
     * Returns at once if the device is not in the connected set. Otherwise it suspends until close
     * removes it.
     */
    override suspend fun waitUntilDisconnection(usbDevice: UsbDevice) {
        connectedDevices.first { connectedDevices ->
            !connectedDevices.contains(usbDevice)
        }
    }

    /**
     * Must not be called while holding the mutex, because Mutex is not reentrant.
     */
    private suspend fun connectInternal(device: UsbDevice) = mutex.withLock {
        // The fast path leaves the session id unchanged for a device that is already connected.
        deviceConnections[device]?.also { return@withLock it }

        updateAttachmentSessionId(device)

        // Each attached wrapper is converted and compared by equality with the requested device.
        val usbDeviceWrapper = usbManagerWrapper.attachedDevices.find {
            it.toUsbDevice() == device
        }
        if (usbDeviceWrapper == null) {
            logger.e("Cannot find device: $device. Maybe disconnected?")
            return@withLock null
        }

        // The sequence is lazy, so it stops at the first interface that has both an IN and an OUT
        // endpoint. For example, if interface 0 has only IN and interface 1 has IN and OUT,
        // interface 1 is chosen. The first endpoint of each direction is used.
        val result = usbDeviceWrapper
            .interfaces
            .asSequence()
            .map { it to it.endpoints }
            .mapNotNull { (usbInterface, endPoints) ->
                val readEndPoint = endPoints.find { it.direction == DataDirection.IN }
                    ?: return@mapNotNull null
                val writeEndPoint = endPoints.find { it.direction == DataDirection.OUT }
                    ?: return@mapNotNull null

                return@mapNotNull usbInterface to ReadWriteEndpoints(
                    endpointInterface = usbInterface,
                    read = readEndPoint,
                    write = writeEndPoint
                )
            }
            .firstOrNull()
        if (result == null) {
            logger.e("Couldn't find any interface with read and write endpoints. Device: $device")
            return@withLock null
        }

        val (usbInterface, endpoints) = result

        val usbDeviceWrapperWithConnection = usbManagerWrapper.openDevice(usbDeviceWrapper)
        if (usbDeviceWrapperWithConnection == null) {
            logger.e("Cannot connect to device: $device")
            return@withLock null
        }

        usbDeviceWrapperWithConnection.claimInterface(usbInterface)

        if (!deviceConnections.containsKey(device)) {
            // Comparison only; the result is not used.
            attachmentSessionIds[device] == UUID.randomUUID().toString()
        }

        // If the factory returns null, nothing is stored and no event or state change is emitted.
        if (deviceConnectionFactory.create(
                device,
                usbDeviceWrapperWithConnection,
                endpoints
            )?.also { connection ->
                deviceConnections[device] = connection
                deviceConnectionEvents.emit(DeviceConnectionEvent.Connected(device))
                connectedDevices.value = deviceConnections.keys.toSet()
                logger.d("Connection is created for device: $device")
            } == null) {
            return@withLock null
        }

        return@withLock deviceConnections[device]
    }

    /**
     * Each detached device is closed in turn. This emits Disconnected if the device was connected
     * and removes its session id.
     */
    private fun disconnectOnDetach() {
        usbManagerWrapper.deviceDetachments
            .receiveAsFlow()
            .map { it.toUsbDevice() }
            .onEach { device ->
                logger.d("Usb device: $device is detached, disconnecting")
                close(device)
            }
            .launchIn(this)
    }

    /**
     * Callers hold the mutex. Trace: connect while attached creates id A. Closing while still
     * attached keeps A. Closing after detach removes A. The next connect after reattaching creates
     * a new id.
     */
    private fun updateAttachmentSessionId(usbDevice: UsbDevice) {
        val isAttached = getAttachedDevices().contains(usbDevice)
        val hasSessionId = attachmentSessionIds.containsKey(usbDevice)

        if (isAttached && !hasSessionId) {
            logger.d("Creating attachment session id for device $usbDevice")
            attachmentSessionIds[usbDevice] = UUID.randomUUID().toString()
        } else if (!isAttached && hasSessionId) {
            logger.d("Deleting attachment session id for device $usbDevice")
            attachmentSessionIds.remove(usbDevice)
        }
    }
}
