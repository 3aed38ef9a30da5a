/*
 * Blocks a caller until the given device finishes bonding, the attempt fails, or a timeout passes.
 * bond registers an observer on the controller state, delivered on eventsLoop. A Working state
 * makes it send a Bond action carrying this lock. A Bonding state for this device starts
 * createBond when the device is unbonded. Disabled or Stopped fail the wait, and
 * onBondStateChanged feeds the system bond result back in. Every exit from bond removes the
 * observer, sends Bonded and resets to idle.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothDevice
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class BondingLockImpl(
    private val bluetooth: BluetoothController,
    private val eventsLoop: EventsLoop,
    private val device: BluetoothDevice
) : BondingLock {
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()

    // 0 = idle, 1 = waiting for bonding, 3 = failed
    private var bondState = 0

    @Throws(IOException::class)
    override fun bond(timeout: Long, timeUnit: TimeUnit): Boolean =
        lock.withLock {
            // Only one bond call may run at a time; bondState returns to 0 only in the finally
            // block.
            if (bondState != 0) throw AssertionError("Nested bond attempt")
            bondState = 1
            // Register only after bondState is 1, because onBonding, onDisabled, onStopped and
            // onBondStateChanged ignore events unless the state is 1.
            bluetooth.state.addObserver(observer, eventsLoop)
            try {
                // await releases the lock so handlers on eventsLoop can take it and signal; false
                // means the timeout passed without a signal.
                if (!condition.await(timeout, timeUnit)) {
                    return false
                }
                // The message lambda itself throws, so a failed attempt surfaces as IOException,
                // not IllegalStateException.
                check(bondState != 3) {
                    throw IOException("Failed to switch to bonding state")
                }
            } catch (e: InterruptedException) {
                throw IOException(e)
            } finally {
                bluetooth.state.removeObserver(observer)
                // Runs on success, timeout, failure and interrupt alike.
                bluetooth.action(BluetoothController.Action.Bonded(device.address))
                bondState = 0
            }
            return true
        }

    private val observer = object : StateObserver<Bluetooth.State> {
        override fun onNext(value: Bluetooth.State) {
            when (value) {
                is Bluetooth.State.Bonding -> onBonding(value)
                is Bluetooth.State.Working -> onWorking()
                is Bluetooth.State.Disabled -> onDisabled()
                is Bluetooth.State.Stopped -> onStopped()
                else -> Unit
            }
        }
    }

    override fun onBondStateChanged(state: Int) {
        // BOND_BONDING is an intermediate state. BOND_NONE marks the attempt as failed; any other
        // result wakes the waiter with bondState still 1, so bond returns true.
        if (state == BluetoothDevice.BOND_BONDING) {
            return
        }
        lock.withLock {
            // Results that arrive while no bond call is waiting are dropped.
            if (bondState != 1) return
            if (state == BluetoothDevice.BOND_NONE) bondState = 3
            condition.signalAll()
        }
    }

    private fun onBonding(state: Bluetooth.State.Bonding) {
        if (state.address != device.address) return
        lock.withLock {
            if (bondState != 1) return
            // Already bonded: the waiter wakes, and since 0 is not 3, bond returns true.
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                bondState = 0
                condition.signalAll()
            } else {
                // If the device is already in BOND_BONDING, it keeps waiting for
                // onBondStateChanged; a false createBond fails the attempt at once.
                if (device.bondState == BluetoothDevice.BOND_NONE && !device.createBond()) {
                    bondState = 3
                    condition.signalAll()
                }
            }
        }
    }

    private fun onDisabled() {
        lock.withLock {
            if (bondState != 1) return
            bondState = 3
            condition.signalAll()
        }
    }

    private fun onStopped() {
        lock.withLock {
            if (bondState != 1) return
            bondState = 3
            condition.signalAll()
        }
    }

    private fun onWorking() {
        // Sent on every Working state while the observer is registered, without checking
        // bondState.
        bluetooth.action(BluetoothController.Action.Bond(device.address, this))
    }
}
