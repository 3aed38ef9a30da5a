/*
 * Concatenates byte streams lazily: appended streams are queued, reads drain the head, and each
 * stream is closed and dropped once it reports end of data.
 */
package com.zalsavel.android.net

import java.io.InputStream

/**
 * Reads the appended streams one after the other; [length] is the sum of the lengths given.
 */
internal class AppendableSequenceInputStream : InputStream() {

    private val streams = ArrayDeque<InputStream>()

    var length: Long = 0
        private set

    fun append(inputStream: InputStream, length: Long) {
        streams.addLast(inputStream)
        // Adds the caller's figure; nothing here checks it against the bytes the stream delivers.
        this.length += length
    }

    override fun read(): Int {
        while (streams.isNotEmpty()) {
            val byte = streams.first().read()
            if (byte != -1) return byte
            // An exhausted head is closed and dropped so the loop moves on to the next stream; -1
            // is returned only after all are gone.
            streams.removeFirst().close()
        }
        return -1
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        while (streams.isNotEmpty()) {
            val count = streams.first().read(b, off, len)
            if (count > 0) return count
            if (count < 0) streams.removeFirst().close()
        }
        return -1
    }

    override fun close() {
        streams.forEach { it.close() }
        streams.clear()
    }
}
