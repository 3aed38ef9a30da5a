/*
 * Lazily opens one insecure RFCOMM connection to the device's service UUID and hands out readers
 * and writers from it, building a new one after it closes. Connection callbacks record when a link
 * dropped. canTryConnect, passed into the connection, then holds reconnects back for ten seconds
 * unless a link-lost event or close wakes the wait. After close, every reader or writer request
 * fails with IOException.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import android.bluetooth.BluetoothDevice
import android.os.SystemClock
import androidx.annotation.GuardedBy
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueReader
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.ConnectionLock
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ClassicCharacteristicImpl(
    private val device: BluetoothDevice,
    override val uuid: UUID,
    private val connectionLock: ConnectionLock,
) : ClassicCharacteristic {

    private var _connection: Connection? = null

    @Volatile
    private var isDestroyed = false

    private val lock = ReentrantLock()

    private val linkClosed = lock.newCondition()

    @GuardedBy("lock")
    private var lastLinkDropTime = 0L

    private val logger = Log.bluetoothClassicCharacteristic.get(device.address)

    @Suppress("MagicNumber")
    fun canTryConnect(): Boolean {
        lock.withLock {
            // With lastLinkDropTime 0, spentTime is the full uptime in ms. For example, a drop at
            // 50,000 ms and a call at 53,000 gives 3,000, which is below 10,000, so it waits up to
            // 10 s and returns false if that wait times out.
            val spentTime = SystemClock.elapsedRealtime() - lastLinkDropTime

            // No restrictions for first connection or
            // when last link drop happened more than 10 seconds ago
            if (spentTime > TimeUnit.SECONDS.toMillis(CONNECTION_RETRY_DELAY)) {
                return true
            }
            return linkClosed.await(CONNECTION_RETRY_DELAY, TimeUnit.SECONDS)
        }
    }

    private fun getConnection(): Connection {
        if (isDestroyed) {
            throw IOException("Connection is already destroyed")
        }
        lock.withLock {
            // Repeated under the lock so that no connection is created after close has run.
            if (isDestroyed) {
                throw IOException("Connection is already destroyed")
            }
            return _connection ?: ConnectionImpl(
                connectionLock,
                device.name ?: device.address,
                device.createInsecureRfcommSocketToServiceRecord(uuid),
                { onConnectionEstablished() },
                { onConnectionClosed() },
                { canTryConnect() },
                logger,
            ).also { _connection = it }
        }
    }

    /**
     * Set [lastLinkDropTime] to current time if it is not already set.
     * The value is set on the first connection loss after acquiring the [lock].
     */
    fun onConnectionClosed() {
        lock.withLock {
            if (lastLinkDropTime == 0L) {
                lastLinkDropTime = SystemClock.elapsedRealtime()
                logger.d("Connection closed. Set last time to $lastLinkDropTime")
            }
            // Clearing the cache makes the next reader or writer request build a fresh socket.
            _connection = null
        }
    }

    fun onConnectionEstablished() {
        // Resetting to 0 lets the next close record a new drop time.
        lock.withLock { lastLinkDropTime = 0L }
    }

    override fun close() {
        lock.withLock {
            isDestroyed = true
            _connection?.close()
            _connection = null
            // Releases any wait in canTryConnect.
            linkClosed.signalAll()
        }
    }

    override fun newReader(): CharacteristicValueReader = getConnection().newReader()

    override fun newWriter(): CharacteristicValueWriter = getConnection().newWriter()

    override fun onLinkStateChanged(state: Int) {
        logger.d("onLinkStateChanged() state: $state")
        // Only LINK_LOST (2) is acted on; other states are just logged.
        if (state != LINK_LOST) {
            return
        }
        lock.withLock {
            // reset last link drop time on the link loss event to allow instant reconnection
            lastLinkDropTime = 0L
            linkClosed.signalAll()
        }
    }

    private companion object {
        const val CONNECTION_RETRY_DELAY = 10L
        const val LINK_LOST = 2
    }
}
