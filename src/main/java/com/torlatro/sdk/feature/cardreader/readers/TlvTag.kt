package com.torlatro.sdk.feature.cardreader.readers

import java.nio.charset.Charset

/**
 * A single BER-TLV element: its tag, class group and a view of its value bytes.
 */
interface TlvTag : Sequence<Byte> {
    /**
     * tag is the number without class bits, group is the top three bits of the first byte, and
     * fullTag holds all raw tag bytes.
     */
    val tag: Long
    val group: Int
    val fullTag: Long
    val size: Int

    operator fun get(index: Int): Byte

    fun copyOfRange(): ByteArray

    fun valueAsString(charset: Charset): String

    fun read(): TlvReader

    companion object {
        fun create(
            tag: Long,
            group: Int,
            fullTag: Long,
            data: ByteArray,
            offset: Int,
            size: Int
        ): TlvTag = TlvTagImpl(tag, group, fullTag, data, offset, size)
    }
}
