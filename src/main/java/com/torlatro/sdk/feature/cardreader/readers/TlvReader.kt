/*
 * Declares a pull reader: call next() until it returns null.
 */
package com.torlatro.sdk.feature.cardreader.readers

/**
 * Reads the BER-TLV elements of a byte range one after the other.
 */
interface TlvReader {
    /**
     * The next element, or null at the end of the range.
     */
    fun next(): TlvTag?

    companion object {
        // size defaults to the bytes left after offset, so create(data) reads the whole array.
        fun create(data: ByteArray, offset: Int = 0, size: Int = data.size - offset): TlvReader =
            TlvReaderImpl(data, offset, size)
    }
}
