/*
 * Shares one platform classic Bluetooth discovery among any number of readers created by
 * newScanner. The first reader asks the controller to start classic scanning. The controller's
 * state changes, observed on the events loop, then drive startScanner, stopScanner and the
 * disabled flag. Found devices and scan errors are appended to one list under the lock, and each
 * reader walks that list with its own index, blocking on the condition until more entries arrive.
 * Stopping the scan replaces the session id, so readers from the old session return null. Closing
 * the last reader stops the platform scanner.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import android.bluetooth.BluetoothDevice
import androidx.annotation.GuardedBy
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScanner
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScannerHelper
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEvent
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEventType
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.bluetooth.bluetoothScanner
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.PlatformClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ClassicBluetoothScannerHelperImpl(
    private val bluetooth: BluetoothController,
    private val eventsLoop: EventsLoop,
    private val scanner: PlatformScannerWrapper = PlatformScannerWrapperImpl(),
    private val clock: PlatformClock = Platform.clock,
) : BluetoothScannerHelper {

    /**
     * Number of open readers: going from 0 to 1 requests a scan start, and going from 1 to 0 stops
     * the scanner.
     */
    private val users = AtomicInteger()

    @Volatile
    private var isBluetoothDisabled = false

    private val lock = ReentrantLock()

    private val deviceFound = lock.newCondition()

    @GuardedBy("lock")
    private val devices = ArrayList<ClassicScanEvent>()

    @GuardedBy("lock")
    @Volatile
    private var scannerState: Int = SCANNER_STOPPED

    /**
     * Compared only for equality: each reader captures it when created and stops returning events
     * once stopScanner replaces it.
     */
    @Volatile
    private var session = clock.timeSinceBootInNanos.toInt()

    init {
        bluetooth.state.addObserver(
            object : StateObserver<Bluetooth.State> {
                override fun onNext(value: Bluetooth.State) {
                    when (value) {
                        is Bluetooth.State.Working -> onWorking()
                        is Bluetooth.State.ClassicScanning -> startScanner()
                        is Bluetooth.State.StoppingClassicScan -> stopScanner()
                        is Bluetooth.State.Disabled -> onDisabled()
                        else -> Unit
                    }
                }
            },
            eventsLoop,
        )
    }

    private fun onDisabled() {
        isBluetoothDisabled = true
        stopScanner()
    }

    private fun onWorking() {
        isBluetoothDisabled = false
    }

    private fun removeUser() {
        // Only the reader that brings the count to zero stops the scanner; clearing the list keeps
        // a later reader, which starts at index 0, from replaying old devices.
        if (users.decrementAndGet() == 0) {
            lock.withLock {
                scannerState = SCANNER_STOPPING
                devices.clear()
            }
            scanner.stop()
        }
    }

    private fun startScanner() {
        // The unlocked read of the volatile state is a fast path; the check is repeated under the
        // lock so two callers cannot both start the platform scanner.
        if (scannerState == SCANNER_STARTED) {
            return
        }
        lock.withLock {
            if (scannerState == SCANNER_STARTED) {
                return
            }
            scannerState = SCANNER_STARTED
        }
        if (scanner.start()) {
            Log.bluetoothScanner.d("Classic bluetooth scanner started")
        } else {
            // A failed start is reported back to the controller as a stop request, posted to the
            // events loop.
            eventsLoop.post { bluetooth.action(BluetoothController.Action.StopClassicScan) }
            Log.bluetoothScanner.d("Can't start classic bluetooth scanner")
        }
    }

    private fun stopScanner() {
        // Acts only from the started state, because stopped (0) and stopping (1) are both below
        // it.
        if (scannerState < SCANNER_STARTED) {
            return
        }
        lock.withLock {
            if (scannerState < SCANNER_STARTED) {
                return
            }
            // A new session id plus signalAll wakes every reader waiting in next; each finds its
            // session stale and returns null.
            session = clock.timeSinceBootInNanos.toInt()
            devices.clear()
            deviceFound.signalAll()
            scannerState = SCANNER_STOPPING
        }
        scanner.stop()
    }

    override fun newScanner(settings: ScannerSettings): BluetoothScanner {
        // A new reader starts at index 0, so during a running scan it first receives every device
        // already found in this session.
        val scanner = ClassicBluetoothScanner(session)
        if (users.incrementAndGet() == 1) {
            bluetooth.action(BluetoothController.Action.StartClassicScan)
        }
        return scanner
    }

    override fun onDeviceFound(device: BluetoothDevice, rssi: Short) {
        lock.withLock {
            // A dual-mode device whose address is already in the list is not added again; devices
            // of other types are appended on every report.
            if (device.type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                val bleDeviceTracked = devices.any { it.event?.item?.address == device.address }
                if (bleDeviceTracked) {
                    return
                }
            }
            devices.add(ClassicScanEvent(ScanEvent(ScanEventType.DeviceFound, ClassicBluetoothScanResult(device, rssi))))
            deviceFound.signalAll()
        }
    }

    override fun onScanStopped() {
        Log.bluetoothScanner.d("Classic bluetooth scanner stopped by system")
        // Try to restart scanning while the scanner is still in use
        if (users.get() != 0) {
            if (scanner.start()) {
                Log.bluetoothScanner.d("Classic bluetooth scanner successfully restarted")
                return
            }
            lock.withLock {
                devices.add(ClassicScanEvent(null, IOException("Can't restart scanning")))
                deviceFound.signalAll()
            }
        }

        // Reached when no readers remain or the restart failed; returning to STOPPED lets a later
        // startScanner run again.
        bluetooth.action(BluetoothController.Action.StopClassicScan)
        scannerState = SCANNER_STOPPED
        Log.bluetoothScanner.d("Classic bluetooth scanner stopped")
    }

    private inner class ClassicBluetoothScanner(private val sessionId: Int) : BluetoothScanner {
        private var index = 0
        private var isClosed = false

        @Throws(IOException::class)
        override fun next(): ScanEvent? {
            return next(0)
        }

        @Throws(IOException::class, InterruptedException::class, TimeoutException::class)
        override fun next(timeout: Long, timeUnit: TimeUnit): ScanEvent? {
            // A timeout of zero, here or through next(), waits with no limit; 2 seconds becomes
            // 2,000,000,000 ns.
            return next(timeUnit.toNanos(timeout))
        }

        @Throws(IOException::class, InterruptedException::class, TimeoutException::class)
        private fun next(timeout: Long): ScanEvent? {
            // While the adapter is disabled, next returns null at once without waiting.
            if (isBluetoothDisabled) {
                Log.bluetoothScanner.d("Bluetooth disabled, ignoring scan attempt")
                return null
            }
            lock.withLock {
                var nanos = timeout

                while (!isClosed && session == sessionId) {
                    if (index >= devices.size) { // If all events consumed
                        if (timeout == 0L) {
                            deviceFound.await()
                            continue
                        }
                        // awaitNanos returns the time left, which goes negative past the deadline:
                        // a 1,000 ns timeout after 1,500 ns of waiting leaves -500 and throws.
                        if (nanos < 0) {
                            throw TimeoutException()
                        }
                        nanos = deviceFound.awaitNanos(nanos)
                        continue
                    }
                    val event = devices[index++]
                    // An error entry is consumed like a device, advancing the index, and is
                    // rethrown wrapped in a new IOException.
                    event.exception?.let { throw IOException("Scan attempt failed", it) }

                    return event.event
                }
                return null
            }
        }

        override fun close() {
            lock.withLock {
                // A second close returns here and does not decrement the user count again;
                // signalAll wakes a call blocked in next so it returns null.
                if (isClosed) {
                    return
                }
                isClosed = true
                deviceFound.signalAll()
            }
            removeUser()
        }
    }

    private companion object {
        const val SCANNER_STOPPED = 0
        const val SCANNER_STOPPING = 1
        const val SCANNER_STARTED = 2
    }
}
