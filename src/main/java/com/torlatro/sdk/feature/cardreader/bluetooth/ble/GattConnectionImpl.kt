/*
 * Drives one GATT client from link-up to shutdown. A successful connect stores the client and
 * starts discovery, discovery may ask for a larger MTU, and onReady builds the services once and
 * wakes threads blocked in the services getter. Reads, writes and descriptor writes queue through
 * submit on the executor; each platform answer calls complete so the next operation can start,
 * then routes its result by service and UUID. close runs once and tears down the services, client,
 * connection lock, executor and shutdown callback, in that order.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.ConnectionLock
import com.torlatro.sdk.feature.cardreader.bluetooth.Service
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

private const val SERVICES_TIMEOUT_SECONDS = 30L
private const val DEFAULT_MTU = 23
private const val BIG_MTU = 512
// Each write carries a 3-byte ATT header.
private const val ATT_HEADER_SIZE = 3
/**
 * The standard Client Characteristic Configuration descriptor, which the device needs written
 * before it sends notifications or indications.
 */
private val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * One GATT connection: it discovers the services, asks for a big MTU when told to, and then hands
 * the services out. The connection lock that the peripheral took is released once the connection
 * is ready or has failed. The connection shuts down when the link drops or the last reader or
 * writer is closed.
 */
@SuppressLint("MissingPermission")
internal class GattConnectionImpl(
    address: String,
    private val executor: GattExecutor,
    private val connectionLock: ConnectionLock,
    private val servicesFactory: ServicesFactory,
    private val requestBigMtu: Boolean,
) : GattConnection, GattConnectionCallbacks {

    private val logger = Log.bluetoothGattWrapper[address]

    private val lock = ReentrantLock()
    private val stateChanged = lock.newCondition()

    // Guarded by lock
    private var gatt: BluetoothGatt? = null
    // Null until onReady; non-null means the services are built.
    private var _services: List<BleService>? = null
    private var isClosed = false
    // Starts true because the peripheral already holds the connection lock; releaseConnectionLock
    // flips it so that unlock runs at most once.
    private var isLocked = true
    private var usages = 0
    private var onShutdown: (() -> Unit)? = null

    override val isValid: Boolean
        get() = lock.withLock { !isClosed }

    override val services: List<Service>
        @Throws(IOException::class, InterruptedException::class)
        get() {
            val services = lock.withLock {
                var nanos = TimeUnit.SECONDS.toNanos(SERVICES_TIMEOUT_SECONDS)
                while (_services == null && !isClosed && nanos > 0) {
                    // awaitNanos returns the time left, so a wakeup after 10 seconds leaves about
                    // 20. The loop ends on ready, on close or on timeout.
                    nanos = stateChanged.awaitNanos(nanos)
                }
                _services
            }
            if (services == null) {
                // Reached on timeout or after a close; after a close, shutdown returns at once.
                shutdown()
                throw IOException("GATT services are not available")
            }
            return services
        }

    override fun setOnShutdownCallback(callback: (() -> Unit)?) {
        val closed = lock.withLock {
            onShutdown = callback
            isClosed
        }
        // If close already ran, the callback fires here, outside the lock; otherwise close picks
        // it up, so it runs once either way.
        if (closed) {
            callback?.invoke()
        }
    }

    override fun addUsage() {
        lock.withLock { usages++ }
    }

    override fun releaseUsage() {
        if (lock.withLock { --usages == 0 }) {
            shutdown()
        }
    }

    override fun requestData(target: BluetoothGattCharacteristic) =
        submit(target) { it.readCharacteristic(target) }

    override fun setNotificationsEnabled(target: BluetoothGattCharacteristic, isEnabled: Boolean) =
        submit(target) { gatt ->
            val descriptor = target.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
            // A failed notification switch, a missing descriptor or a failed descriptor write all
            // count as not started; the run block yields writeDescriptor's result.
            gatt.setCharacteristicNotification(target, isEnabled) && descriptor != null && run {
                @Suppress("DEPRECATION")
                descriptor.value = when {
                    !isEnabled -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    target.properties.isSet(BluetoothGattCharacteristic.PROPERTY_INDICATE) ->
                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                }
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
        }

    // The write type and value are set on the shared characteristic object just before the write,
    // which relies on the executor running one operation at a time.
    override fun writeData(target: BluetoothGattCharacteristic, data: ByteArray, writeType: Int) =
        submit(target) { gatt ->
            target.writeType = writeType
            @Suppress("DEPRECATION")
            target.value = data
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(target)
        }

    override fun shutdown() = close { gatt ->
        gatt.disconnect()
        gatt.close()
    }

    /**
     * Bluetooth is off: the link is gone already, so the client is only closed.
     */
    override fun disable() = close { gatt -> gatt.close() }

    /**
     * An operation that does not start fails the characteristic it was for.
     */
    private fun submit(target: BluetoothGattCharacteristic, operation: (BluetoothGatt) -> Boolean) {
        executor.execute {
            // The client is read when the operation runs, so operations queued before a close find
            // null and fail instead of touching it.
            val gatt = lock.withLock { gatt.takeUnless { isClosed } }
            val started = gatt != null && operation(gatt)
            if (!started) {
                findService(target.service)?.deliverError(target.uuid, IOException("GATT operation did not start"))
            }
            started
        }
    }

    private fun close(release: (BluetoothGatt) -> Unit) {
        val (gatt, services, callback) = lock.withLock {
            // Makes close idempotent across shutdown, disable and the callbacks.
            if (isClosed) return
            isClosed = true
            stateChanged.signalAll()
            Triple(gatt, _services, onShutdown)
        }
        logger.d("Shutting down")
        services?.forEach { it.close() }
        gatt?.let(release)
        // Covers a failure before onReady; after onReady the flag makes this a no-op.
        releaseConnectionLock()
        executor.shutdown()
        callback?.invoke()
    }

    private fun releaseConnectionLock() {
        // Reading and clearing the flag in one locked step means onReady and close never both
        // unlock.
        val wasLocked = lock.withLock { isLocked.also { isLocked = false } }
        if (wasLocked) {
            connectionLock.unlock()
        }
    }

    // Null before onReady or for an unknown service, so early or stray callbacks are dropped.
    private fun findService(service: BluetoothGattService?): BleService? =
        service?.let { lock.withLock { _services }?.find { it.uuid == service.uuid } }

    private fun onReady(mtu: Int) {
        // Skipped once services exist or after close, so a late MTU callback cannot rebuild them.
        val gatt = lock.withLock { gatt.takeIf { _services == null && !isClosed } } ?: return
        // The payload is the MTU less the header: 23 gives 20, and 512 gives 509.
        val services = servicesFactory.create(gatt.services, CharacteristicsFactoryImpl(this), mtu - ATT_HEADER_SIZE)
        lock.withLock {
            _services = services
            stateChanged.signalAll()
        }
        logger.d("Ready, mtu: $mtu")
        releaseConnectionLock()
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        if (gatt == null) return
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            val closed = lock.withLock {
                this.gatt = gatt
                isClosed
            }
            // A close that raced the connect had no client to release, so this client is
            // disconnected and closed directly.
            if (closed) {
                gatt.disconnect()
                gatt.close()
            } else if (!gatt.discoverServices()) {
                shutdown()
            }
        } else {
            // Keeps the first stored client for shutdown to release. lateClient is true only when
            // none was stored and close already ran, since close then had nothing to release.
            val lateClient = lock.withLock {
                val stored = this.gatt == null
                this.gatt = this.gatt ?: gatt
                stored && isClosed
            }
            if (lateClient) {
                gatt.disconnect()
                gatt.close()
            } else {
                shutdown()
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
            shutdown()
            return
        }
        // With a big MTU asked for, the services come out once the MTU is known.
        if (!requestBigMtu || !gatt.requestMtu(BIG_MTU)) {
            // Taken when a big MTU is not wanted or the request could not be sent.
            onReady(DEFAULT_MTU)
        }
    }

    override fun onMtuChanged(mtu: Int, status: Int) {
        // Posted so that onReady runs on the connection thread and not the binder thread; a failed
        // exchange falls back to 23.
        executor.post { onReady(if (status == BluetoothGatt.GATT_SUCCESS) mtu else DEFAULT_MTU) }
    }

    override fun onCharacteristicChanged(service: BluetoothGattService?, uuid: UUID?, value: ByteArray?) {
        // Notifications answer no queued operation, so they do not call complete.
        if (uuid != null && value != null) {
            findService(service)?.deliverValue(uuid, value)
        }
    }

    override fun onCharacteristicRead(status: Int, service: BluetoothGattService?, uuid: UUID?, value: ByteArray?) {
        // complete comes first so the queue moves on even when the UUID is null.
        executor.complete()
        uuid ?: return
        if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
            findService(service)?.deliverValue(uuid, value)
        } else {
            findService(service)?.deliverError(uuid, IOException("Read failed with status $status"))
        }
    }

    override fun onCharacteristicWrite(status: Int, service: BluetoothGattService?, uuid: UUID?, value: ByteArray?) {
        executor.complete()
        uuid ?: return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            findService(service)?.deliverWriteFinished(uuid)
        } else {
            findService(service)?.deliverError(uuid, IOException("Write failed with status $status"))
        }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        executor.complete()
        // Ends the descriptor write started by setNotificationsEnabled; success needs nothing
        // more.
        val characteristic = descriptor?.characteristic ?: return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            findService(characteristic.service)?.deliverError(
                characteristic.uuid,
                IOException("Notifications not set, status $status")
            )
        }
    }
}
