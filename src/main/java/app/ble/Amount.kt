/*
 * Reads the framing fields straight from the raw buffer, without copying it: the length from bytes
 * 0 and 1, and the trailer flag from byte 3. readHeaderLength always gives 2, the size of the
 * length field. concat joins two received chunks into a new array.
 */
package app.ble

import com.fenvevo.reader.core.pinplus.model.CardReaderParseErrorException

/**
 * Framing of the card reader's messages: a 2-byte big-endian payload length, 3 fixed bytes (protocol,
 * flags, command), the payload and, when bit 0x80 of the flags is set, a 4-byte trailer.
 */
object Amount {

    private const val LENGTH_SIZE = 2
    private const val TRAILER_FLAG = 0x80

    /**
     * The payload length that the message at the start of buffer announces.
     */
    @JvmStatic
    @Throws(CardReaderParseErrorException::class)
    fun readLength(buffer: ByteArray): Int {
        if (buffer.size < LENGTH_SIZE) {
            throw CardReaderParseErrorException("Message too short for its length: ${buffer.size} bytes")
        }
        // Each byte is masked to 0..255 before the shift, so 0x01 0x2C reads as 300, and 0xFF 0xFF
        // reads as 65535 rather than as a negative number.
        return ((buffer[0].toInt() and 0xFF) shl 8) or (buffer[1].toInt() and 0xFF)
    }

    @JvmStatic
    fun readHeaderLength(buffer: ByteArray): Int = LENGTH_SIZE

    /**
     * Whether the message at the start of buffer ends with a trailer; ifUnknown when its flags byte has
     * not arrived yet.
     */
    @JvmStatic
    fun hasTrailer(buffer: ByteArray, ifUnknown: Boolean): Boolean {
        val flags = LENGTH_SIZE + 1
        if (buffer.size <= flags) {
            return ifUnknown
        }
        return buffer[flags].toInt() and TRAILER_FLAG != 0
    }

    @JvmStatic
    fun concat(first: ByteArray, second: ByteArray): ByteArray = first + second
}
