/*
 * Views a slice of a byte array without copying it; wrap checks the bounds once, and reads and
 * copies index from the start of the slice.
 */
package com.torlatro.sdk.io

/**
 * A view of [size] bytes of [buffer] from [offset]; the bytes are not copied.
 */
class DataChunk private constructor(val buffer: ByteArray, val offset: Int, val size: Int) {

    /**
     * Index 0 is buffer[offset]; with offset 4, get(2) reads buffer[6].
     */
    operator fun get(index: Int): Byte = buffer[offset + index]

    /**
     * Copies the bytes from [from] to [to] (exclusive) of this chunk.
     */
    fun copyOfRange(from: Int = 0, to: Int = size): ByteArray = buffer.copyOfRange(offset + from, offset + to)

    companion object {
        fun wrap(buffer: ByteArray, offset: Int = 0, size: Int = buffer.size - offset): DataChunk {
            // Rejects negative values and slices that run past the end of the array.
            require(offset >= 0 && size >= 0 && offset + size <= buffer.size) { "Chunk out of range" }
            return DataChunk(buffer, offset, size)
        }
    }
}
