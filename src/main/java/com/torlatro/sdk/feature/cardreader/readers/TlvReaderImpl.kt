package com.torlatro.sdk.feature.cardreader.readers

import java.io.IOException

/**
 * data source
 * offset the actual offset in data the tlv block starts
 * size the actual data size starting from offset
 *
 * @hide
 */
internal class TlvReaderImpl(
    private val data: ByteArray,
    private val offset: Int = 0,
    private val size: Int = data.size - offset
) : TlvReader {

    private var index = offset

    /**
     * Returns null once index reaches offset + size. A value whose declared length runs past that
     * end throws IOException instead of being cut short.
     */
    override fun next(): TlvTag? = if (index < offset + size) {
        val id = nextTag()
        val lenght = nextLength()
        // Compares against the bytes left after the tag and length fields. For example, with
        // offset 0, size 10 and index 4, the value may be at most 6 bytes.
        if (lenght <= offset + size - index)
            TlvTag.create(id.first, id.second, id.third, data, index, lenght)
                .also { index += lenght }
        else
            throw IOException("Tag [$id] value size is bigger than buffer")
    } else null

    private fun nextByte(): Byte {
        if (index >= offset + size) throw IOException("Unexpected end of buffer")
        return data[index++]
    }

    /**
     * BER-TLV length encoding rules: ‘1 or 4’ byte segmentation
     * Definite form — universal
     * Indefinite form — not supported
     *
     * @hide
     */
    fun nextLength(): Int {
        // get first byte
        var length = nextByte().toLong()
        // The low seven bits are either the length itself (short form) or the count of length
        // bytes that follow (long form). For example, 0x82 0x01 0x00 gives 256, and a lone 0x80
        // gives 0.
        var bytesCount = length and 0x7FL
        // check if the first byte is a length itself
        if ((length and 0x80L) != 0x80L) {
            return bytesCount.toInt()
        }
        // read big length
        var res = 0L
        while (bytesCount-- > 0) {
            res = (res shl 8) or (nextByte().toLong() and 0xFF)
            // Lengths above 65535 are rejected, so the Int conversion below never overflows.
            if (res > 65535) throw IOException("Length is too big")
        }
        return res.toInt()
    }

    /**
     * BER-TLV tag encoding rules: ‘1 octet or 4 octet’ segmentation
     *
     * @hide
     */
    fun nextTag(): Triple<Long, Int, Long> {
        val tagGroup = nextByte().toLong() and 0xFFL //get first byte
        val clazz = ((tagGroup.toInt() and 0xE0) shr 5) // class 111x xxxx
        var fullTag = tagGroup

        var tag = when {
            // If the low five bits are all set, the tag number continues in the next bytes.
            // Otherwise it is those five bits alone.
            tagGroup and 0x1FL == 0x1FL -> null
            else -> tagGroup
        }
        if (tag != null)
            return Triple(tag and 0x1F, clazz, fullTag)

        var number = 0L
        var current: Long

        do {
            current = nextByte().toLong()
            fullTag = (fullTag shl 8) or (current and 0xFF)
            // Each following byte adds seven bits, and bit 8 set means another byte follows. For
            // example, 0x9F 0x02 gives tag 2 and fullTag 0x9F02.
            number = (number shl 7) or (current and 0x7F)

            if (number > 0xFFFFFFFF)
                throw IOException("Tag value is bigger than 4 bytes")
        } while ((current and 0x80L) == 0x80L) // if there is no segments left

        return Triple(number, clazz, fullTag)
    }
}
