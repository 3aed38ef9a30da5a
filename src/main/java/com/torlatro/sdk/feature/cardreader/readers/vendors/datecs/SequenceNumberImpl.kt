/*
 * Hands out command sequence numbers in a cycle, one per call, with calls from several threads
 * kept in turn by the lock.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

/**
 * The sequence numbers of the Crone commands a reader is sent: from [min] to [max], then from
 * [min] again. A reader answers with the number of the command it answers; the frame holds one
 * byte of it, and 0 marks the reader's own events, so commands count from 1 to 255.
 */
internal class SequenceNumberImpl(
    private val min: UInt = 1u,
    private val max: UInt = UByte.MAX_VALUE.toUInt(),
) {
    private var next = min

    @Synchronized
    fun nextValue(): Short {
        val value = next
        // With the defaults, 255 is followed by 1 and never 0; the >= test also resets a counter
        // that has passed max.
        next = if (value >= max) min else value + 1u
        return value.toShort()
    }
}
