/*
 * Gathers one frame from chunks of any size. Bytes go into command until the 6-byte header is
 * complete; the header's size field then sets the full length, and later appends fill the rest.
 * Subclasses supply build(), and isReady tells callers when to call it.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import kotlin.math.min

abstract class CroneDataCollector<T> {
    var command = ByteArray(6)
    private var dataSize = 0
    private var expectedSize = 6

    /**
     * Returns the position in buffer just past the bytes it consumed, not a count, so callers pass
     * it back as their offset.
     */
    fun append(buffer: ByteArray, offset: Int = 0, size: Int = buffer.size - offset): Int {
        // Takes only what this frame still needs, so bytes of a following frame stay in the
        // caller's buffer.
        val appendedSize = min(expectedSize - dataSize, size)
        System.arraycopy(buffer, offset, command, dataSize, appendedSize)
        dataSize += appendedSize

        if (dataSize == expectedSize) {
            if (dataSize == 6) {
                // Header complete: grow the buffer to hold the announced data plus checksum
                expectedSize = ((command[4].toInt() and 0xff) shl 8 or (command[5].toInt() and 0xff)) + 7
                val longerCommand = ByteArray(expectedSize)
                System.arraycopy(command, 0, longerCommand, 0, command.size)
                val dataAppendSize = min(expectedSize - 6, size - appendedSize)
                System.arraycopy(buffer, offset + appendedSize, longerCommand, command.size, dataAppendSize).also {
                    dataSize = command.size + dataAppendSize
                }
                command = longerCommand
                return offset + appendedSize + dataAppendSize
            }
        }

        return offset + appendedSize
    }

    abstract fun build(): T

    val isReady get() = expectedSize == dataSize
}
