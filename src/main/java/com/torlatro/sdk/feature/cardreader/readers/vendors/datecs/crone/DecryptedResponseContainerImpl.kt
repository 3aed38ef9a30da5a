/*
 * Interprets a decrypted container. After the 6-byte outer header come a 2-byte sequence, a 4-byte
 * session, a 2-byte payload size and the payload from byte 14, with a SHA-256 digest near the end.
 * When the container is 14 bytes or shorter, the header fields fall back to -1 or 0. A zero size
 * makes the container invalid and makes toCommand throw.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.io.toHexString
import java.security.MessageDigest

class DecryptedResponseContainerImpl(
    buffer: ByteArray,
    offset: Int = 0,
    bufferSize: Int = buffer.size - offset
) : ResponseContainerBase(buffer, offset, bufferSize), DecryptedResponseContainer {
    override val sequence = if (14 < bufferSize) (buffer[offset + 6].toInt() and 0xff) shl 8 or (buffer[offset + 7].toInt() and 0xff) else -1
    /**
     * This is a big-endian 32-bit value from bytes 8 to 11.
     */
    override val session = if (14 < bufferSize)
        (buffer[offset + 8].toInt() and 0xff) shl 24 or
                ((buffer[offset + 9].toInt() and 0xff) shl 16) or
                ((buffer[offset + 10].toInt() and 0xff) shl 8) or
                (buffer[offset + 11].toInt() and 0xff)
    else
        -1

    override val size = if (14 < bufferSize) (buffer[offset + 12].toInt() and 0xff) shl 8 or (buffer[offset + 13].toInt() and 0xff) else 0

    // The SHA-256 digest of the preceding bytes is stored just before the last byte of the buffer
    override val isValid by lazy {
        if (size == 0) false else {
            val digest = digest()
            // Hashes everything before the 32-byte digest. For example, a 60-byte container hashes
            // bytes 0 to 26 and compares the result with bytes 27 to 58.
            digest.update(buffer, offset, bufferSize - 33)
            digest.digest().withIndex().all { it.value == buffer[offset + bufferSize - 33 + it.index] }
        }
    }

    private fun digest(): MessageDigest {
        // Reuses the instance held in sha256 and stores a new one only when it holds none.
        return (sha256.get() ?: MessageDigest.getInstance("SHA-256").also {
            sha256.set(it)
        })
    }

    override fun toCommand() = if (size == 0)
        throw IllegalStateException("Payload is empty. Always check if container is valid before calling this method")
    else
        CroneCommand.wrap(buffer, offset + 14, size).fixReaderResponse()

    override fun toString() = "DecryptedResponseContainer(0x${buffer.toHexString(offset, bufferSize)})"
}
