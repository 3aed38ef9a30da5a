/*
 * Parses the common response frame. Byte 0 must be 0x11, bytes 2 and 3 hold a big-endian status,
 * and bytes 4 and 5 hold the body size. The body follows, then one XOR checksum byte.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.readers.calculateXorChecksum

open class ResponseContainerBase(
    val buffer: ByteArray,
    val offset: Int,
    val bufferSize: Int
) : ResponseContainer {
    override val status =
        if (bufferSize >= 6) (buffer[offset + 2].toInt() and 255 shl 8) + (buffer[offset + 3].toInt() and 255) else -1

    override val size =
        if (bufferSize >= 6) (buffer[offset + 4].toInt() and 255 shl 8) + (buffer[offset + 5].toInt() and 255) else 0

    /**
     * With size 3, the frame needs at least 10 bytes. Under 6 bytes, status is -1, size is 0 and
     * the frame is never valid.
     */
    override val isValid by lazy {
        bufferSize >= 6 && bufferSize >= 7 + size && buffer[offset] == 0x11.toByte() && buffer.calculateXorChecksum(
            offset, 6 + size
        ) == buffer[6 + size + offset]
    }

    operator fun get(index: Int): Byte {
        return buffer[6 + offset + index]
    }
}
