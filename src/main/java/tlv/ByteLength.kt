/*
 * Encodes BER-TLV length fields in short or long form.
 */
package tlv

/**
 * The length field of a BER-TLV element.
 */
object ByteLength {

    /**
     * One byte up to 127; above that 0x81 or 0x82 and then the length in one or two bytes, e.g. 200
     * gives 81 C8 and 300 gives 82 01 2C.
     */
    @JvmStatic
    fun encode(length: Int): ByteArray = when {
        length < 0x80 -> byteArrayOf(length.toByte())
        // Above 0xFFFF only the low 16 bits follow 0x82, and a negative length falls into the
        // one-byte case.
        length <= 0xFF -> byteArrayOf(0x81.toByte(), length.toByte())
        else -> byteArrayOf(0x82.toByte(), (length shr 8).toByte(), length.toByte())
    }
}
