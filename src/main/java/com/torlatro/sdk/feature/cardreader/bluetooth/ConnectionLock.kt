/*
 * Pairs lock and unlock around opening a link to one address. create binds the lock to that
 * address and to the shared Bluetooth events loop.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Holds the controller in its Connecting state for one address while a link is opened.
 */
internal interface ConnectionLock {
    /**
     * Returns false when the controller did not reach Connecting in time.
     */
    @Throws(IOException::class)
    fun lock(tag: String, timeout: Long, timeUnit: TimeUnit): Boolean

    fun unlock()

    companion object {
        fun create(address: String, bluetooth: BluetoothController): ConnectionLock =
            ConnectionLockImpl(address, bluetooth, Bluetooth.eventsLoop)
    }
}
