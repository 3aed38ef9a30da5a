/*
 * Provides on-demand GATT access to one BLE device, identified by its address. getGatt reuses a
 * valid connection; otherwise, if the device is not bonded, it first confirms by scan that the
 * device is advertising. It then takes the shared connection lock under its own lock and builds a
 * connection through the factory. A Bluetooth state observer, run on the events loop, marks the
 * peripheral stopped and disables or shuts down the current connection, so getGatt fails until the
 * state returns to Working.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothDevice
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScannerHelper
import com.torlatro.sdk.feature.cardreader.bluetooth.ConnectionLock
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerType
import com.torlatro.sdk.feature.cardreader.bluetooth.Service
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class BlePeripheralImpl(
    bluetooth: Bluetooth,
    eventsLoop: EventsLoop,
    val device: BluetoothDevice,
    val scanner: BluetoothScannerHelper,
    val connectionLock: ConnectionLock,
    val gattConnectionFactory: (name: String) -> GattConnection) :
    BlePeripheral {

    override val address: String = device.address

    /**
     * Serialises connection creation in getGatt with teardown in the state observer, so a new
     * connection cannot be stored after a stop.
     */
    private val lock = ReentrantLock()

    /**
     * Volatile because getGatt reads it outside the lock on its fast path.
     */
    @Volatile
    private var isStopped = false

    @Volatile
    private var _gatt: GattConnection? = null

    /**
     * Scanner filter that matches only this device's address on low energy.
     */
    private val filter = ScannerSettings.Builder(ScannerType.LowEnergy)
        .address(device.address)
        .build()

    init {
        bluetooth.state.addObserver(object : StateObserver<Bluetooth.State> {
            override fun onNext(state: Bluetooth.State) {
                // Disabled calls disable and Stopped calls shutdown on the connection; both drop
                // the reference so the next getGatt builds a new one.
                if (state is Bluetooth.State.Disabled) {
                    lock.withLock {
                        isStopped = true
                        _gatt?.disable()
                        _gatt = null
                    }
                } else if (state is Bluetooth.State.Stopped) {
                    lock.withLock {
                        isStopped = true
                        _gatt?.shutdown()
                        _gatt = null
                    }
                } else if (state is Bluetooth.State.Working) {
                    // Cleared without taking the lock; this only lets getGatt run again and makes
                    // no connection itself.
                    isStopped = false
                }
            }
        }, eventsLoop)
    }

    /**
     * Throws IOException when stopped, when the scan finds nothing within 40 seconds, or when the
     * connection lock is not acquired within 5 seconds.
     */
    @Throws(IOException::class)
    fun getGatt(): GattConnection {
        if (isStopped) throw IOException("Peripheral is stopped")

        _gatt?.let {
            if (it.isValid) return it
        }

        // An unbonded device must first be seen by a scan; the result itself is discarded, and use
        // closes the scanner.
        if (device.bondState != BluetoothDevice.BOND_BONDED) {
            scanner.newScanner(filter).use { scanner ->
                try {
                    scanner.next(40, TimeUnit.SECONDS) ?: throw IOException("The device lookup failed")
                } catch (e: TimeoutException) {
                    throw IOException("The device lookup failed")
                }
            }
        }

        // Scanning ran outside the lock, so the state and the connection are checked again in case
        // another caller connected or Bluetooth stopped meanwhile.
        lock.withLock {
            if (isStopped) throw IOException("Peripheral is stopped")
            _gatt?.let {
                if (it.isValid) return it
            }

            // After a successful connect the connection lock stays held; it is released here only
            // when the factory throws.
            if (connectionLock.lock("BlePeripheral", 5, TimeUnit.SECONDS)) {
                try {
                    // Falls back to the address when the device reports no name.
                    _gatt = gattConnectionFactory(device.name ?: device.address)
                    return _gatt!!
                } catch (e: Exception) {
                    connectionLock.unlock()
                    throw e
                }

            } else {
                throw IOException("GATT connection timeout")
            }
        }
    }

    /**
     * Every read goes through getGatt, so it may scan and connect and can block for tens of
     * seconds.
     */
    override val services: List<Service>
        @Throws(IOException::class, InterruptedException::class)
        get() = getGatt().services

    override fun setOnShutdownCallback(callback: (() -> Unit)?) {
        // With no current connection the callback runs at once on the calling thread; a null
        // callback then does nothing.
        _gatt?.setOnShutdownCallback(callback) ?: run {
            callback?.invoke()
        }
    }
}
