/*
 * Reads CroneCommand values from the pinpad input stream through a 1024-byte buffer and a
 * CroneDataCollectorV1, and writes DataChunk bytes to the output stream. Construction registers an
 * off listener whose callback closes both streams. After close, read returns null and write does
 * nothing.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneDataCollectorV1
import com.torlatro.sdk.io.DataChunk

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal class PinpadSocketImpl(
    private val input: InputStream,
    private val output: OutputStream,
    pinpadOffListenerFactory: ((() -> Unit) -> PinpadOffListener),
) : PinpadSocket {

    @Volatile
    private var closed = false
    /**
     * Bytes from offset up to read are still unconsumed and are kept across read() calls for the
     * next command.
     */
    private var offset = 0
    private var read = 0
    private var builder = CroneDataCollectorV1()
    private var buffer = ByteArray(1024)

    init {
        pinpadOffListenerFactory { close() }
    }

    override fun close() {
        closed = true
        @Suppress("SwallowedException")
        try {
            input.close()
        } catch (e: IOException) {
            // nothing to do here...
        }
        @Suppress("SwallowedException")
        try {
            output.close()
        } catch (e: IOException) {
            // nothing to do here...
        }
    }

    override fun read(): CroneCommand? {
        if (closed) return null
        return try {
            while (!builder.isReady) {
                // Refills only when the buffer is used up or nothing was read. For example, a
                // 300-byte read where offset becomes 120 when the command is ready leaves 180
                // bytes for the next call.
                if (offset == read || read == 0) {
                    offset = 0
                    read = input.read(buffer, 0, buffer.size)
                }
                when {
                    read > 0 -> offset = builder.append(buffer, offset, read - offset)
                    // A negative count means end of stream and returns null; a count of 0 loops
                    // and reads again.
                    read < 0 -> return null
                }
            }
            // A new collector is used after each command, so bytes of one command never mix with
            // the next.
            builder.build().also { builder = CroneDataCollectorV1() }
        } catch (e: IOException) {
            // An IOException, such as one raised when close() shuts the stream during a blocking
            // read, is reported as null.
            null
        }
    }

    override fun write(data: DataChunk) {
        if (closed) return
        output.write(data.copyOfRange())
        // Flushes after every chunk so the bytes are not held in the stream's buffer.
        output.flush()
    }
}
