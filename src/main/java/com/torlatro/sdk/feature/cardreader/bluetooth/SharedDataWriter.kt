/*
 * Serialises writes from concurrent callers with tickets. Each write takes the next ticket and
 * waits until currentTicket reaches it. It then hands data to the write callback in slices of at
 * most mtu bytes. When the callback returns false, the writer waits for verify or another signal
 * before sending the next slice. After the last slice, the ticket advances and the next writer
 * runs.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.min

internal class SharedDataWriter(
    private val write: (DataWriter, DataChunk, Int, Int) -> Boolean,
) : DataWriter {
    private var currentTicket = 0
    private var nextTicket = 0

    private var isClosed = false

    private var error: Throwable? = null
    /**
     * A fair lock hands the lock to waiters in arrival order.
     */
    private val lock = ReentrantLock(true)
    private val ready = lock.newCondition()

    override fun close() = lock.withLock {
        isClosed = true
        ready.signalAll()
    }

    override fun error(error: Throwable) = lock.withLock {
        this@SharedDataWriter.error = error
        ready.signalAll()
    }

    override fun verify() {
        lock.withLock {
            ready.signalAll()
        }
    }

    @Throws(IOException::class)
    override fun write(data: DataChunk, mtu: Int) {
        lock.withLock {
            val ticket = nextTicket
            // Tickets wrap to 0 after Int.MAX_VALUE, matching currentTicket.
            nextTicket = if (nextTicket == Int.MAX_VALUE) 0 else nextTicket + 1

            var offset = 0
            // On close the loop ends and write returns without an exception, even with data
            // unsent.
            while (!isClosed) {
                error?.let { throw IOException("Can't write data.", it) }

                val written = if (ticket == currentTicket) {
                    if (offset == data.size) {
                        currentTicket = if (currentTicket == Int.MAX_VALUE) 0 else currentTicket + 1
                        ready.signalAll()
                        return
                    }

                    val size = min(mtu, data.size - offset)
                    val from = offset
                    offset += size

                    // The callback gets the start and end offsets, e.g. mtu 20 and 50 bytes give
                    // 0–20, 20–40 and 40–50.
                    write(this@SharedDataWriter, data, from, offset)
                } else {
                    false
                }

                // Any writer, including one still waiting for its turn, that gets no signal for 10
                // seconds sets a TimeoutException, making every writer throw.
                if (!written && !ready.await(10L, TimeUnit.SECONDS)) {
                    error = TimeoutException()
                    ready.signalAll()
                }
            }
        }
    }
}
