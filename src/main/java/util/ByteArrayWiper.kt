/*
 * Stateless conversions between ints, bytes and upper-case hex, plus in-place zeroing. Every byte
 * goes through byteToHex, so all hex output shares its masking and padding.
 */
package util

/**
 * Hex and byte helpers for the card reader's commands and messages. Hex strings are upper case, two
 * characters a byte.
 */
object ByteArrayWiper {

    /**
     * Bytes are signed, so byteToHex masks each one with 0xFF: -1 becomes "FF", not "FFFFFFFF".
     */
    @JvmStatic
    fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { byteToHex(it.toInt()) }

    /**
     * The low two hex digits of value, e.g. 10 gives "0A".
     */
    @JvmStatic
    fun byteToHex(value: Int): String = intToHex(value and 0xFF, 2)

    /**
     * value in hex, left-padded with zeros to digits characters, e.g. (26, 4) gives "001A".
     */
    @JvmStatic
    fun intToHex(value: Int, digits: Int): String = Integer.toHexString(value).uppercase().padStart(digits, '0')

    /**
     * The low size bytes of value in an array of length bytes: most significant first and aligned to
     * the end when bigEndian, least significant first from the start otherwise. (250, 4, 4, true)
     * gives 00 00 00 FA.
     */
    @JvmStatic
    fun intToBytes(value: Int, size: Int, length: Int, bigEndian: Boolean): ByteArray {
        // Positions that are not written stay 0, and size must not exceed length or the indexing
        // fails; (250, 2, 4, false) gives FA 00 00 00.
        val bytes = ByteArray(length)
        for (i in 0 until size) {
            // toByte keeps only the low 8 bits, so step i takes byte i counted from the least
            // significant.
            val byte = (value ushr (8 * i)).toByte()
            if (bigEndian) bytes[length - 1 - i] = byte else bytes[i] = byte
        }
        return bytes
    }

    /**
     * Parses a hex string such as "001A" into its bytes.
     */
    @JvmStatic
    fun stringToBytes(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    /**
     * The UTF-8 bytes of text, in hex.
     */
    @JvmStatic
    fun textToHex(text: String): String = bytesToHex(text.toByteArray(Charsets.UTF_8))

    /**
     * For logs: the bytes in hex, separated by spaces.
     */
    @JvmStatic
    fun toDisplayString(bytes: ByteArray?): String = bytes?.joinToString(" ") { byteToHex(it.toInt()) } ?: "null"

    /**
     * Overwrites the bytes with zeros, so that a command or message no longer lies in memory once
     * it has been used.
     */
    @JvmStatic
    fun wipe(bytes: ByteArray) {
        // Zeroes the caller's array in place; any copy made earlier keeps its contents.
        bytes.fill(0)
    }
}
