/*
 * Blocks a caller until the controller reports Connecting for this address, the attempt fails on
 * Disabled or Stopped, or a timeout passes. lock moves lockState from 0 to 1 and observes the
 * controller state on eventsLoop. A Working state makes it request Connect, and Connecting moves
 * it to 2 and wakes the waiter. A successful lock leaves the state at 2 until unlock sends
 * Connected and returns it to 0, so each successful lock needs an unlock before the next lock.
 * Each step is logged and kept in logBuffer.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ConnectionLockImpl(
    private val address: String,
    private val bluetooth: BluetoothController,
    private val eventsLoop: EventsLoop
) : ConnectionLock {
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()

    // Values are described by toDescription
    private var lockState = 0
    /**
     * Trace of the current attempt: cleared on each lock and printed only when a nested lock is
     * detected.
     */
    private val logBuffer = mutableListOf<String>()

    @Throws(IOException::class)
    override fun lock(tag: String, timeout: Long, timeUnit: TimeUnit): Boolean =
        lock.withLock {
            // State 2 after a successful lock also counts as nested, so unlock must come first.
            if (lockState != 0) {
                Log.bluetooth.d(logBuffer.mapIndexed { index, s -> "$index: $s" }.joinToString("\n"))
                throw AssertionError("Nested lock attempt state=$lockState")
            }
            logBuffer.clear()
            val message = "lock(state=${toDescription(lockState)}, tag=$tag)"
            Log.bluetooth.d(message)
            logBuffer.add(message)
            lockState = 1
            bluetooth.state.addObserver(observer, eventsLoop)
            try {
                // After a timeout, failure or interrupt the state is reset here, so a later unlock
                // sends nothing.
                if (!condition.await(timeout, timeUnit)) {
                    lockState = 0
                    return false
                }
                // State 3 is set only by onDisabled or onStopped.
                if (lockState == 3) {
                    lockState = 0
                    throw IOException("Failed to switch to connecting state")
                }
            } catch (e: InterruptedException) {
                lockState = 0
                throw IOException(e)
            } finally {
                // The observer is removed on every exit, but state 2 is left for unlock.
                bluetooth.state.removeObserver(observer)
                Log.bluetooth.d("Connection locker unlocked")
            }
            return true
        }

    private val observer = object : StateObserver<Bluetooth.State> {
        override fun onNext(value: Bluetooth.State) {
            when (value) {
                is Bluetooth.State.Connecting -> onConnecting(value)
                is Bluetooth.State.Working -> onWorking()
                is Bluetooth.State.Disabled -> onDisabled()
                is Bluetooth.State.Stopped -> onStopped()
                else -> Unit
            }
        }
    }

    private fun onConnecting(state: Bluetooth.State.Connecting) {
        // Connecting states for other addresses are ignored.
        if (state.address != address) return
        lock.withLock {
            val message = "onConnecting(state=${toDescription(lockState)})"
            Log.bluetooth.d(message)
            logBuffer.add(message)
            if (lockState != 1) return
            lockState = 2
            // signal is enough because the nested-lock check allows only one waiting lock call.
            condition.signal()
        }
    }

    private fun onDisabled() {
        lock.withLock {
            val message = "onDisabled(state=${toDescription(lockState)})"
            Log.bluetooth.d(message)
            logBuffer.add(message)
            if (lockState != 1) return
            lockState = 3
            condition.signal()
        }
    }

    private fun onStopped() {
        lock.withLock {
            val message = "onStopped(state=${toDescription(lockState)})"
            Log.bluetooth.d(message)
            logBuffer.add(message)
            if (lockState != 1) return
            lockState = 3
            condition.signal()
        }
    }

    private fun onWorking() {
        // The decision is made under the lock, but the Connect action is sent after the lock is
        // released.
        val shouldConnect = lock.withLock {
            val message = "onWorking(state=${toDescription(lockState)})"
            Log.bluetooth.d(message)
            logBuffer.add(message)
            lockState == 1
        }
        if (shouldConnect) {
            bluetooth.action(BluetoothController.Action.Connect(address))
        }
    }

    override fun unlock() {
        lock.withLock {
            val message = "unlock(state=${toDescription(lockState)})"
            Log.bluetooth.d(message)
            logBuffer.add(message)
            // For example, lock, then Connecting, then unlock sends Connected. After a timeout or
            // failure the state is already 0, so nothing is sent.
            if (lockState == 2) {
                bluetooth.action(BluetoothController.Action.Connected(address))
            }
            lockState = 0
        }
    }

    /**
     * Names for lockState in log lines; any other value prints Unknown.
     */
    private fun toDescription(lockState: Int): String =
        when (lockState) {
            0 -> "Idle"
            1 -> "TryingToConnect"
            2 -> "Connect"
            3 -> "Failed"
            else -> "Unknown"
        }
}
