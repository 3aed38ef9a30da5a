/*
 * Tracks Bluetooth Low Energy scanning for any number of readers and turns platform results into a
 * shared event list that readers take from by blocking. Scanner state and filters change only on
 * eventsLoop: newScanner posts addFilter, close posts removeFilter, and controller state changes
 * arrive through an observer registered on that loop. Found, lost and failure events are written
 * under lock, and each reader's next() walks the list from its own position, waking on newItem.
 * Stopping the scan changes session, and every existing reader then returns null.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothDevice
import android.os.SystemClock
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScanner
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScannerHelper
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEvent
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEventType
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.bluetooth.bluetoothScanner
import com.torlatro.sdk.meta.PlatformClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal abstract class BleScanner(
    private val bluetooth: BluetoothController,
    private val eventsLoop: EventsLoop,
    private val clock: PlatformClock
) : BluetoothScannerHelper {
    /**
     * Value 2 means the platform scanner is running. Value 1 keeps it running during the delayed
     * stop in removeFilter.
     */
    private var scannerState = 0 // 0-disabled, 1 - paused, 2 - scanning
    private val lock = ReentrantLock()
    private val newItem = lock.newCondition()
    /**
     * Holds at most one entry per device address, in arrival order. A failure entry replaces
     * everything. Guarded by lock.
     */
    private val events = ArrayList<BleScanEvent>()
    private val filters = ArrayList<ScannerSettings>()
    @Volatile
    private var isBluetoothDisabled = false
    @Volatile
    private var session = clock.timeSinceBootInNanos.toInt()
    /**
     * True when the scanner was started with the only registered filter, so any further filter
     * forces a restart without one.
     */
    private var hasHardwareFilter = false

    init {
        bluetooth.state.addObserver(object : StateObserver<Bluetooth.State> {
            override fun onNext(state: Bluetooth.State) = when (state) {
                is Bluetooth.State.Working -> onWorking()
                is Bluetooth.State.LowEnergyScanning -> onStartScan()
                is Bluetooth.State.StoppingLowEnergyScan -> onStopScan()
                is Bluetooth.State.Disabled -> onDisabled()
                else -> Unit
            }
        }, eventsLoop)
    }

    private fun onDisabled() {
        isBluetoothDisabled = true
        onStopScan()
    }

    /**
     * Hardware filtering is used only when exactly one filter is registered; with none or several,
     * readers filter in next(). A paused scanner was never stopped, so it is just marked as
     * scanning again.
     */
    private fun onStartScan() {
        when (scannerState) {
            2 -> return
            1 -> scannerState = 2
            else -> {
                val filter = if (filters.size == 1) filters.first() else null

                if (startScanner(filter)) {
                    scannerState = 2
                    hasHardwareFilter = filter != null
                } else {
                    Log.bluetoothScanner.e("Failed to start low energy scanning")
                    onStopBleScanning()
                }
            }
        }
    }

    private fun onStopBleScanning() {
        if (scannerState != 0) {
            stopScanner()
        }

        scannerState = 0
        // With a new session, every open reader's loop in next() ends, and signalAll below wakes
        // the blocked ones so they return null.
        session = clock.timeSinceBootInNanos.toInt()

        lock.withLock {
            events.clear()
            newItem.signalAll()
        }

        bluetooth.action(BluetoothController.Action.StopLowEnergyScan)
    }

    private fun onStopScan() {
        if (scannerState < 2) {
            return
        }

        scannerState = 1
        filters.clear()
        onStopBleScanning()
    }

    private fun onWorking() {
        isBluetoothDisabled = false
    }

    internal fun addFilter(filter: ScannerSettings) {
        filters.add(filter)

        // Example: one filter is running in hardware and a second arrives, so the scanner restarts
        // unfiltered and both match in software. When paused, state stays 1 until the delayed
        // check in removeFilter sees filters and sets 2. Otherwise scanning starts in onStartScan
        // once the controller reports LowEnergyScanning.
        if ((scannerState == 2 && hasHardwareFilter) || scannerState == 1) {
            stopScanner()
            if (startScanner(null)) {
                hasHardwareFilter = false
            } else {
                scannerState = 0
                onStopBleScanning()
            }
        } else {
            bluetooth.action(BluetoothController.Action.StartLowEnergyScan)
        }
    }

    override fun newScanner(settings: ScannerSettings): BluetoothScanner {
        // The session is captured now, so a stop before or after addFilter runs makes this reader
        // return null.
        val impl = BluetoothScannerImpl(settings, session)
        val filter = settings
        eventsLoop.post { addFilter(filter) }
        return impl
    }

    internal fun onBleDeviceFound(result: com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult): Boolean {
        lock.withLock {
            // Dropping the earlier entry for the same address means a reader sees only the
            // device's latest state.
            events.removeAll { it.event?.item?.address == result.address }
            events.add(BleScanEvent(SystemClock.elapsedRealtime(), ScanEvent(ScanEventType.DeviceFound, result)))
            newItem.signalAll()
        }
        return true
    }

    internal fun onBleDeviceLost(result: com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult): Boolean {
        lock.withLock {
            events.removeAll { it.event?.item?.address == result.address }
            events.add(BleScanEvent(SystemClock.elapsedRealtime(), ScanEvent(ScanEventType.DeviceLost, result)))
            newItem.signalAll()
        }
        return true
    }

    internal fun onBleScanFailed(exception: Exception): Boolean {
        lock.withLock {
            events.clear()
            // Clearing first makes a reader in next() resync onto this entry and throw
            // IOException.
            events.add(BleScanEvent(SystemClock.elapsedRealtime(), exception = exception))
            newItem.signalAll()
        }
        return true
    }

    /**
     * Results arrive through the onBle methods instead, so these helper callbacks fail if invoked.
     */
    override fun onDeviceFound(device: BluetoothDevice, rssi: Short) = throw AssertionError("Should never be called")

    override fun onScanStopped() = throw AssertionError("Should never be called")

    internal fun removeFilter(filter: ScannerSettings) {
        filters.remove(filter)

        if (filters.isEmpty() && scannerState == 2) {
            // Stay paused for a short delay before fully stopping
            scannerState = 1
            // Example: the last reader closes. If a filter is added within 800 ms, scanning
            // continues without a restart. Otherwise it fully stops.
            eventsLoop.schedule("ble-scanner-stop", 800, TimeUnit.MILLISECONDS) {
                // Check if there's any filters registered while waiting
                if (filters.isEmpty()) {
                    // onStopScan or a failed start may already have reset the state, and then
                    // nothing is left to stop.
                    if (scannerState == 1) {
                        // Still no filters - stop BLE scanning
                        onStopBleScanning()
                    }
                } else {
                    // There are new filters - resume BLE scanning
                    scannerState = 2
                }
            }
        }
    }

    internal abstract fun startScanner(filter: ScannerSettings?): Boolean

    internal abstract fun stopScanner()

    /**
     * lastTimestamp and lastAddress identify the last event returned, so the same event is not
     * handed out twice.
     */
    inner class BluetoothScannerImpl(
        val filter: ScannerSettings,
        val sessionId: Int
    ) : BluetoothScanner {
        var isClosed = false
        var lastTimestamp: Long = Long.MIN_VALUE
        var lastAddress: String? = null
        // Int.MAX_VALUE forces a resync on the first call.
        var index = Int.MAX_VALUE

        override fun next(): ScanEvent? = next(0L)

        // A zero timeout in any unit waits without limit, the same as next().
        override fun next(timeout: Long, unit: TimeUnit): ScanEvent? = next(unit.toNanos(timeout))

        fun next(timeoutRemaining: Long): ScanEvent? {
            if (isBluetoothDisabled) {
                Log.bluetoothScanner.d("Bluetooth disabled, ignoring scan attempt")
                return null
            }

            lock.withLock {
                var reminingNanos = timeoutRemaining
                while (!isClosed && this@BleScanner.session == sessionId) {

                    if (!events.isEmpty()) {
                        // Example: with timestamps [100, 200, 300] and lastTimestamp 200, the walk
                        // goes from index 2 back to 1. That is the newest entry not later than the
                        // last one returned, and the check below skips it if it is the same event.
                        if (index >= events.size) {
                            // Resync position from the last seen timestamp
                            index = events.lastIndex
                            while (index > 0 && events[index].timestamp > lastTimestamp) index--
                        }

                        while (index < events.size) {
                            val candidate = events[index++]

                            candidate.exception?.let {
                                throw IOException("Scan attempt failed", it)
                            }

                            val result = candidate.event
                            if (result != null
                                && filter.match(result.item)
                                && (lastTimestamp != candidate.timestamp || lastAddress != result.item.address)
                            ) {
                                lastTimestamp = candidate.timestamp
                                lastAddress = result.item.address
                                return result
                            }
                        }
                    }

                    // timeoutRemaining is the original budget, so zero blocks until a signal
                    // arrives. reminingNanos holds what awaitNanos reports as left, and a negative
                    // value ends in TimeoutException.
                    if (timeoutRemaining == 0L) {
                        newItem.await()
                    } else {
                        if (reminingNanos < 0L) {
                            throw TimeoutException()
                        }
                        reminingNanos = newItem.awaitNanos(reminingNanos)
                    }
                }
            }
            return null
        }

        // The signal wakes this reader if it is blocked in next(), so its loop exits. The filter
        // is removed on the events loop, where the filter list is kept.
        override fun close() {
            lock.withLock {
                if (isClosed) return
                isClosed = true
                newItem.signalAll()
            }

            eventsLoop.post { removeFilter(filter) }
        }
    }
}
