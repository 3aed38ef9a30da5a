/*
 * Packs a non-negative number into packed decimal, two digits per byte, right-aligned in a field
 * of the given size.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

internal class NumericSequenceImpl(
    private val input: Long
) : NumericSequence {
    init {
        if (input < 0) throw IllegalArgumentException("Only positive values are allowed")
    }

    override fun encode(dest: ByteArray, offset: Int, size: Int) {
        with(ByteArray(size)) {
            var remain = input
            var work = lastIndex
            // For 1234 and size 3 this writes 0x34 and then 0x12, giving 00 12 34. High digits
            // that don't fit are dropped.
            while (remain > 0 && work >= 0) {
                val value = remain % 100
                set(work--, ((value / 10) * 16 + (value % 10)).toByte())
                remain /= 100
            }
            System.arraycopy(this, 0, dest, offset, size)
        }
    }
}
