/*
 * Gives a TLV element whose value is a window of a shared byte array, from offset for size bytes.
 * Indexing, iteration and nested reading use that array in place, and only copyOfRange makes a
 * separate array.
 */
package com.torlatro.sdk.feature.cardreader.readers

import java.nio.charset.Charset

internal class TlvTagImpl(
    override val tag: Long,
    override val group: Int,
    override val fullTag: Long,
    private val data: ByteArray,
    private val offset: Int,
    override val size: Int
) : TlvTag {
    /**
     * Index is relative to the value start: with offset 5, get(0) reads data[5].
     */
    override fun get(index: Int): Byte = data[offset + index]
    override fun copyOfRange(): ByteArray = data.copyOfRange(offset, offset + size)

    override fun valueAsString(charset: Charset) = String(data, offset, size, charset)

    override fun iterator(): Iterator<Byte> = DataIterator()
    /**
     * Parses this value's bytes as a further TLV sequence.
     */
    override fun read(): TlvReader = TlvReader.create(data, offset, size)

    private inner class DataIterator : Iterator<Byte> {
        private var index = 0
        override fun hasNext(): Boolean = index < size
        override fun next(): Byte = data[offset + index++]
    }
}
