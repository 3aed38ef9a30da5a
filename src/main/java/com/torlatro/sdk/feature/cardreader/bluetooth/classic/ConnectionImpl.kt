/*
 * Wraps one RFCOMM socket shared by all readers and writers of a characteristic. The first
 * newReader or newWriter connects the socket and starts a reader thread, which pushes incoming
 * bytes into a RoundBuffer that each reader walks on its own. Writers share one writer that writes
 * straight to the socket's output stream. Each reader and writer holds a usage, and the socket
 * closes for good when the last one is released or when the stream ends or fails.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import android.annotation.SuppressLint
import android.bluetooth.BluetoothSocket
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueReader
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.ConnectionLock
import com.torlatro.sdk.feature.cardreader.bluetooth.RoundBuffer
import com.torlatro.sdk.feature.cardreader.bluetooth.SharedDataWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.ble.CharacteristicValueWriterImpl
import com.torlatro.sdk.io.DataChunk
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

private const val CONNECTION_TIMEOUT_SECONDS = 5L
/**
 * Size of the array each socket read fills; the same array is reused for every read.
 */
private const val READ_BUFFER_SIZE = 1024
private const val WRITE_CHUNK_SIZE = 512

/**
 * One RFCOMM link, shared by the readers and writers of a characteristic.
 */
internal interface Connection : Closeable {
    @Throws(IOException::class)
    fun newReader(): CharacteristicValueReader

    @Throws(IOException::class)
    fun newWriter(): CharacteristicValueWriter
}

/**
 * The socket connects with the first reader or writer, while the controller is held in its
 * Connecting state, and closes with the last one or when the link drops.
 */
@SuppressLint("MissingPermission")
internal class ConnectionImpl(
    private val connectionLock: ConnectionLock,
    private val name: String,
    private val socket: BluetoothSocket,
    private val onEstablished: () -> Unit,
    private val onClosed: () -> Unit,
    private val canTryConnect: () -> Boolean,
    private val logger: Log,
) : Connection {

    private val lock = ReentrantLock()

    // Guarded by lock
    private var isConnected = false
    private var isClosed = false
    private var usages = 0

    private val buffer = RoundBuffer()

    /**
     * The range from..to is written relative to the chunk's offset: offset 4, from 0 and to 10
     * write buffer bytes 4 to 13.
     */
    private val writer = SharedDataWriter { _, data, from, to ->
        socket.outputStream.write(data.buffer, data.offset + from, to - from)
        true
    }

    override fun newReader(): CharacteristicValueReader {
        // Connects first, so a failed connect leaves no reader registered.
        connect()
        val reader = buffer.newReader()
        return object : CharacteristicValueReader {
            private val isReaderClosed = AtomicBoolean(false)

            override fun read(): DataChunk? = buffer.read(reader)

            override fun close() {
                if (isReaderClosed.compareAndSet(false, true)) {
                    buffer.closeReader(reader)
                    releaseUsage()
                }
            }
        }
    }

    override fun newWriter(): CharacteristicValueWriter {
        connect()
        return CharacteristicValueWriterImpl(writer, WRITE_CHUNK_SIZE, ::releaseUsage)
    }

    @Throws(IOException::class)
    private fun connect() {
        // The socket connects while the lock is held, so concurrent callers wait and only the
        // first one opens it; later callers just add a usage and return.
        val failure = lock.withLock {
            if (isClosed) throw IOException("Connection is closed")
            usages++
            if (isConnected) return
            try {
                open()
                isConnected = true
                null
            } catch (e: IOException) {
                // The failed caller's usage is undone, then the whole connection is closed, so
                // later calls throw "Connection is closed".
                usages--
                e
            }
        }
        if (failure != null) {
            close()
            throw failure
        }
        logger.d("Connected")
        // Only the caller that opened the socket runs onEstablished and starts the reader thread.
        onEstablished()
        MonitoredThreads.thread("$name-rfcomm-reader", ::readData).start()
    }

    @Throws(IOException::class)
    private fun open() {
        if (!canTryConnect()) throw IOException("The previous link has not dropped yet")
        if (!connectionLock.lock(name, CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw IOException("Timeout waiting for the connecting state")
        }
        try {
            socket.connect()
        } finally {
            // The connection lock is held only for the connect call and is released on success or
            // failure.
            connectionLock.unlock()
        }
    }

    private fun readData() {
        val data = ByteArray(READ_BUFFER_SIZE)
        try {
            val input = socket.inputStream
            while (true) {
                val count = input.read(data)
                // End of stream closes the connection just as an error does, but without failing
                // readers and writers.
                if (count < 0) break
                buffer.push(data, 0, count)
            }
        } catch (e: IOException) {
            logger.d("Link dropped: ${e.message}")
            // The readers and the writer all see the same failure.
            buffer.error(e)
            writer.error(e)
        }
        // Ends the connection once reading stops for any reason.
        close()
    }

    private fun releaseUsage() {
        if (lock.withLock { --usages == 0 }) {
            close()
        }
    }

    override fun close() {
        lock.withLock {
            if (isClosed) return
            isClosed = true
        }
        try {
            // Closing the socket also ends a blocked read; that thread then calls close again and
            // returns at once.
            socket.close()
        } catch (e: IOException) {
            logger.d("Error closing the socket: ${e.message}")
        }
        buffer.close()
        writer.close()
        logger.d("Closed")
        // Runs once, after the buffer and writer are closed.
        onClosed()
    }
}
