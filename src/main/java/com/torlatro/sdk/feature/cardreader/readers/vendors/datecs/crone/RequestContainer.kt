package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.readers.calculateXorChecksum
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * One SHA-256 digest per thread, for request and response containers.
 */
internal val sha256 = ThreadLocal<MessageDigest>()

/**
 * Fills the padding of encrypted requests.
 */
private val random = SecureRandom()

interface RequestContainer {
    fun write(writer: CharacteristicValueWriter)
    fun rawData(): ByteArray

    companion object {
        fun wrap(
            data: ByteArray,
            offset: Int = 0,
            size: Int = data.size
        ): RequestContainer {
            // Frame layout is a 4-byte header, 2-byte big-endian payload size, the payload and one
            // XOR checksum byte. For example, size 10 gives a 17-byte buffer with bytes 4 and 5
            // set to 0x00 and 0x0A.
            val buffer = ByteArray(7 + size)
            buffer[0] = 0x11
            buffer[1] = 0x00
            buffer[2] = 0x00
            buffer[3] = 0x00
            buffer[4] = (size shr 8 and 255).toByte()
            buffer[5] = (size and 255).toByte()
            System.arraycopy(data, offset, buffer, 6, size)
            // The checksum XORs every byte before it, header included.
            buffer[buffer.lastIndex] = buffer.calculateXorChecksum(0, buffer.lastIndex)
            return RequestContainerImpl(buffer)
        }

        // One digest instance per thread, created on first use
        private fun digest(): MessageDigest {
            var digest = sha256.get()
            if (digest == null) {
                digest = MessageDigest.getInstance("SHA-256")
                sha256.set(digest)
            }
            return digest
        }

        fun wrap(
            encryption: ChannelEncryption,
            session: Int,
            sequence: Int,
            data: ByteArray,
            offset: Int = 0,
            size: Int = data.size
        ): RequestContainer {
            // Buffer has the following structure
            // | 4 bytes header | 2 bytes body size | ... body ...| checksum |

            // Body has the following structure
            // | 6 bytes header | 2 bytes data size | data | padding | digest |

            // Calculate body size the service expect. In would be the rounded value
            // to the channel encryption block size.
            val bodySize = 14 + size + 26
            // This always rounds up to the next multiple of keySize and adds a whole block when
            // the size is already aligned. For example, data.size 10 with keySize 16 gives 50,
            // then 64, and a 71-byte buffer.
            val expectedBodySize = bodySize + encryption.keySize - bodySize % encryption.keySize
            // And then size of the buffer in which we will pack the body
            val bufferSize = 4 + 2 + expectedBodySize + 1

            // First of all we must generate a random bytes in the entire buffer,
            // it will be bytes that will not be included in the result, i.e.
            // so called padding bytes.
            val buffer = ByteArray(bufferSize) { random.nextInt().toByte() }

            buffer[0] = 0x11
            // The high bit of byte 1 marks the frame as encrypted. ResponseContainer.wrap tests
            // the same bit on replies.
            buffer[1] = 0x80.toByte()
            buffer[2] = 0x00
            buffer[3] = 0x00
            buffer[4] = (expectedBodySize shr 8 and 255).toByte()
            buffer[5] = (expectedBodySize and 255).toByte()

            // Body begins at offset 6.
            // Now we must write the header and data

            // Bytes 6 and 7 of the buffer must contain the sequence
            buffer[6] = (sequence shr 8).toByte()
            buffer[7] = (sequence and 255).toByte()

            // Byte 8, 9, 10, 11 of the buffer must contain the session
            buffer[8] = (session shr 24).toByte()
            buffer[9] = (session shr 16 and 255).toByte()
            buffer[10] = (session shr 8 and 255).toByte()
            buffer[11] = (session and 255).toByte()

            // Then data size..
            buffer[12] = (size shr 8 and 255).toByte()
            buffer[13] = (size and 255).toByte()

            // Then packet data
            System.arraycopy(data, offset, buffer, 14, size)

            // Then digest. It covers all bytes in front of it
            val digest = digest()
            digest.update(
                buffer, 0, expectedBodySize - 26
            )
            // The 32 digest bytes end exactly at the last body byte (expectedBodySize - 26 + 32 =
            // expectedBodySize + 6). The random bytes left between data and digest act as padding.
            digest.digest(buffer, expectedBodySize - 26, 32)

            // And now encrypt
            encryption.encrypt(
                buffer, 6, expectedBodySize,
                buffer, 6
            )

            // And checksum
            buffer[buffer.lastIndex] =
                buffer.calculateXorChecksum(0, buffer.lastIndex)
            return RequestContainerImpl(buffer)
        }
    }
}
