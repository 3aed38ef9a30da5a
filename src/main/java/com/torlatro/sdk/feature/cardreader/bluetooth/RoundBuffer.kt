/*
 * Buffers pushed byte chunks in a growable circular array so that several readers can each consume
 * every chunk at their own pace. Each reader is a BufferReaderData whose awaiting index marks the
 * next slot it will read. push stores the chunk at lastChunk, drops slots that every reader has
 * passed, grows the array when one free slot is left, then wakes blocked readers. read returns the
 * chunk at the reader's position, or waits on the write-lock condition until a push, close or
 * error.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk
import java.io.IOException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write
import kotlin.math.min

internal class RoundBuffer(
    private val repeatLastChunk: Boolean = false,
    private val initialChunksCount: Int = 10,
) : DataBuffer {
    /**
     * The condition belongs to the write lock, so read must take the write lock just to wait on
     * it.
     */
    private val lock = ReentrantReadWriteLock()
    private val condition = lock.writeLock().newCondition()
    private var _chunks = arrayOfNulls<DataChunk?>(initialChunksCount)
    private val readers = mutableListOf<BufferReaderData>()

    @Volatile
    private var error: Throwable? = null

    @Volatile
    private var isClosed = false
    private var firstChunk = 0
    /**
     * lastChunk is the slot the next push fills; firstChunk is the oldest slot still kept for the
     * slowest reader.
     */
    private var lastChunk = 0

    constructor(
        repeatLastChunk: Boolean,
        initialChunksCount: Int,
        firstChunk: Int,
        lastChunk: Int,
    ) : this(repeatLastChunk, initialChunksCount) {
        this.firstChunk = firstChunk
        this.lastChunk = lastChunk
    }

    /**
     * Counts unused slots, e.g. size 10 with first 2 and last 8 gives 10 + 2 - 8 = 4, and first 6
     * with last 3 gives 3.
     */
    private fun getFreeSpace() = if (lastChunk >= firstChunk) _chunks.size + firstChunk - lastChunk else firstChunk - lastChunk

    /**
     * While the range is not wrapped, a reader stops at lastChunk, whose slot stays null until the
     * next push fills it.
     */
    private fun nextPosition(position: Int) = if (firstChunk <= lastChunk) min(
        position + 1,
        lastChunk
    ) else (position + 1) % _chunks.size

    /**
     * Finds the reader nearest to firstChunk, measured circularly, and clears every slot before
     * it. For example, with size 10, first 2 and readers awaiting 5 and 3, distances 3 and 1 pick
     * 3, so slot 2 is cleared and firstChunk becomes 3.
     */
    private fun realignLocked() {
        if (readers.isEmpty()) {
            _chunks = arrayOfNulls(initialChunksCount)
            firstChunk = 0
            lastChunk = 0
            return
        }

        readers.fold(readers.getOrNull(0)) { min, reader ->
            when {
                min == null -> min
                (min.awaiting - firstChunk + _chunks.size) % _chunks.size < (reader.awaiting - firstChunk + _chunks.size) % _chunks.size -> min
                else -> reader
            }
        }?.let {
            when {
                firstChunk <= it.awaiting -> _chunks.fill(null, firstChunk, it.awaiting)
                else -> {
                    _chunks.fill(null, firstChunk)
                    _chunks.fill(null, 0, it.awaiting)
                }
            }
            firstChunk = it.awaiting
        }
    }

    /**
     * Copies the kept range, including the slot at lastChunk, to the start of the new array, so
     * firstChunk becomes 0.
     */
    private fun resizeChunks(newSize: Int) {
        val arr = arrayOfNulls<DataChunk>(newSize)
        when {
            firstChunk <= lastChunk -> {
                System.arraycopy(_chunks, firstChunk, arr, 0, lastChunk - firstChunk + 1)
                lastChunk -= firstChunk
            }

            else -> {
                System.arraycopy(_chunks, firstChunk, arr, 0, _chunks.size - firstChunk)
                System.arraycopy(_chunks, 0, arr, _chunks.size - firstChunk, firstChunk)
                lastChunk += _chunks.size - firstChunk
            }
        }

        // Rebases reader positions with the old size and old firstChunk, so this must run before
        // either is replaced.
        readers.forEach {
            it.awaiting = (it.awaiting - firstChunk + _chunks.size) % _chunks.size
        }

        firstChunk = 0
        _chunks = arr
    }

    internal fun cloneChunks(): List<DataChunk?> = _chunks.toList()

    override fun close() = lock.write {
        isClosed = true
        condition.signalAll()
    }

    override fun closeReader(reader: BufferReader) = lock.write {
        val removed = readers.remove(reader)

        if (removed) {
            realignLocked()
            condition.signalAll()
        }

        removed
    }

    override fun error(error: Throwable) = lock.write {
        this.error = error
        condition.signalAll()
    }

    /**
     * With repeatLastChunk a new reader starts at every kept chunk; otherwise it sees only chunks
     * pushed after it joins.
     */
    override fun newReader(): BufferReader = lock.write { BufferReaderData(if (repeatLastChunk) firstChunk else lastChunk).also { readers += it } }

    override fun push(data: ByteArray, offset: Int, size: Int) {
        if (size == 0) {
            return
        }

        // Bytes from offset to offset + size are copied outside the lock, so the caller may reuse
        // its array.
        val dataChunk = DataChunk.wrap(data.copyOfRange(offset, size + offset))

        lock.writeLock().withLock {
            // Without readers the chunk is discarded rather than stored.
            if (readers.isEmpty()) {
                return
            }

            _chunks[lastChunk] = dataChunk

            realignLocked()

            // Grows by half when one slot is left, e.g. size 10, first 0, last 9 becomes size 15,
            // and lastChunk then advances to 10.
            if (getFreeSpace() == 1) { //Extend capacity
                resizeChunks(newSize = _chunks.size + _chunks.size / 2)
            }

            lastChunk = (lastChunk + 1) % _chunks.size
            condition.signalAll()
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    override fun read(reader: BufferReader): DataChunk? {
        // Once error is set, every later read throws; close makes waiting reads return null.
        while (!isClosed) {
            error?.let { throw IOException("Can't reader data", it) }
            val last = lock.read {
                // An unknown or closed reader gets null.
                readers.find { it === reader }?.let { it ->
                    _chunks[it.awaiting]?.let { chunk ->
                        it.awaiting = nextPosition(position = it.awaiting)
                        return chunk
                    }

                    lastChunk
                } ?: return null
            }

            lock.writeLock().withLock {
                // Waits only if no push moved lastChunk since the read lock was released, so a
                // chunk pushed in that gap is not missed.
                if (last == lastChunk) {
                    condition.await()
                }
            }
        }

        return null
    }
}
