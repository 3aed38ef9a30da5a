/*
 * Shares one latest chunk among readers, fetching on demand. A read with no request pending and no
 * error clears the old chunk, calls fetchData, then waits until push, error or close signals.
 * Readers arriving while a request is pending wait for the same chunk.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class SharedBuffer(
    private val fetchData: (DataBuffer) -> Unit,
) : DataBuffer {
    private var data: DataChunk? = null
    private val readers = mutableListOf<BufferReader>()
    private val lock = ReentrantLock()

    private var error: Throwable? = null

    private var dataRequested = false

    private var isClosed = false
    private val dataArrived = lock.newCondition()

    override fun close() = lock.withLock {
        isClosed = true
        dataArrived.signalAll()
    }

    /**
     * The readers list is only added to and removed from; read does not consult it.
     */
    override fun closeReader(reader: BufferReader) = lock.withLock { readers.remove(reader) }
    override fun error(error: Throwable) = lock.withLock {
        dataRequested = false
        // The error is never cleared here, so every later read throws.
        this@SharedBuffer.error = error
        dataArrived.signalAll()
    }

    override fun newReader(): BufferReader = lock.withLock { object : BufferReader {}.also { readers += it } }

    override fun push(data: ByteArray, offset: Int, size: Int) = lock.withLock {
        dataRequested = false
        this@SharedBuffer.data = DataChunk.wrap(data.copyOfRange(offset, size + offset))
        dataArrived.signalAll()
    }

    @Throws(IOException::class, InterruptedException::class)
    override fun read(reader: BufferReader): DataChunk? = lock.withLock {
        when {
            isClosed -> null
            else -> {
                if (!dataRequested && error == null) {
                    data = null
                    dataRequested = true
                    // fetchData runs with the reentrant lock held, so if it pushes synchronously,
                    // dataRequested is already false and the await below is skipped.
                    fetchData(this)
                }

                if (dataRequested) {
                    dataArrived.await()
                }

                when {
                    isClosed -> null
                    else -> error?.let { throw IOException("Can't reader data", it) } ?: data
                }
            }
        }
    }
}
