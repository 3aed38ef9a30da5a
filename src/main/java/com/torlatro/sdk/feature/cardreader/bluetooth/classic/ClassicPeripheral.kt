/*
 * Represents one classic Bluetooth device: it bonds, builds its services lazily from the device's
 * SDP UUIDs, and fans out link events. The services getter waits on a condition until
 * onServicesDiscovered signals it, so the broadcast handler must call onServicesDiscovered after
 * an SDP fetch. onLinkStateChanged reaches only services that have already been built.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController
import com.torlatro.sdk.feature.cardreader.bluetooth.BondResult
import com.torlatro.sdk.feature.cardreader.bluetooth.BondingLockImpl
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.Service
import com.torlatro.sdk.meta.BluetoothInfo
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * How long the services getter waits for an SDP answer.
 */
private const val SERVICE_DISCOVERY_TIMEOUT_SECONDS = 15L

internal interface ClassicPeripheral : Peripheral {
    fun bond(timeout: Long, timeUnit: TimeUnit): BondResult

    /**
     * 1: link connected, 2: link lost.
     */
    fun onLinkStateChanged(state: Int)

    /**
     * The device's service UUIDs came in from an SDP query.
     */
    fun onServicesDiscovered()

    companion object {
        fun create(
            bluetooth: BluetoothController,
            bluetoothInfo: BluetoothInfo,
            device: BluetoothDevice,
            serviceFactory: ServiceFactory,
        ): ClassicPeripheral = ClassicPeripheralImpl(bluetooth, bluetoothInfo, device, serviceFactory)
    }
}

/**
 * The services are the device's SDP records, each with one characteristic of the same UUID. A
 * device that is not bonded has none to give.
 */
@SuppressLint("MissingPermission")
internal class ClassicPeripheralImpl(
    private val bluetooth: BluetoothController,
    private val bluetoothInfo: BluetoothInfo,
    private val device: BluetoothDevice,
    private val serviceFactory: ServiceFactory,
) : ClassicPeripheral {

    override val address: String = device.address

    private val lock = ReentrantLock()
    private val servicesDiscovered = lock.newCondition()
    private var _services: List<ClassicService>? = null

    override val services: List<Service>
        @Throws(IOException::class, InterruptedException::class)
        get() {
            // Checked on every call, before the cache, so a disabled adapter or a lost bond always
            // throws.
            if (!bluetoothInfo.isEnabled) throw IOException("Bluetooth is disabled")
            if (device.bondState != BluetoothDevice.BOND_BONDED) throw DeviceIsNotBondedException(address)
            lock.withLock {
                // Built once; later calls return the same list.
                _services?.let { return it }
                // The lock is held from the fetch until await releases it, so
                // onServicesDiscovered, which needs the lock, cannot signal before this thread is
                // waiting. await returning false means 15 seconds passed.
                if (device.uuids == null) {
                    // The UUIDs come with an ACTION_UUID broadcast, which ends in onServicesDiscovered.
                    if (!device.fetchUuidsWithSdp() ||
                        !servicesDiscovered.await(SERVICE_DISCOVERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    ) {
                        throw IOException("Service discovery failed")
                    }
                }
                // A signal does not guarantee UUIDs, so they are read again and must be non-null.
                val uuids = device.uuids ?: throw IOException("The device has no services")
                return serviceFactory.create(uuids.map { it.uuid }).also { _services = it }
            }
        }

    override fun bond(timeout: Long, timeUnit: TimeUnit): BondResult =
        try {
            // A true result is Bonded, false is Timeout, and an IOException from bonding is
            // Failed.
            if (BondingLockImpl(bluetooth, Bluetooth.eventsLoop, device).bond(timeout, timeUnit)) {
                BondResult.Bonded
            } else {
                BondResult.Timeout
            }
        } catch (e: IOException) {
            BondResult.Failed
        }

    override fun onLinkStateChanged(state: Int) {
        // The services are read under the lock, but their characteristics are notified outside it.
        lock.withLock { _services }?.forEach { service ->
            service.characteristics.forEach { it.onLinkStateChanged(state) }
        }
    }

    override fun onServicesDiscovered() {
        // Wakes every thread waiting in the services getter.
        lock.withLock { servicesDiscovered.signalAll() }
    }
}

/**
 * Thrown by the services getter for a device that is not bonded.
 */
class DeviceIsNotBondedException(address: String) : IOException("Device $address is not bonded")
