/*
 * Declares a packed-decimal encoder for command fields.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * A number written into a command parameter as packed decimal digits.
 */
interface NumericSequence {
    /**
     * Writes the digits into [size] bytes of [dest] from [offset].
     */
    fun encode(dest: ByteArray, offset: Int, size: Int)

    /**
     * of is the only factory shown, and the field size is chosen only when encode is called.
     */
    companion object {
        /**
         * [value] as binary-coded decimal digits, right-aligned in the field it is encoded into.
         */
        fun of(value: Long): NumericSequence = NumericSequenceImpl(value)
    }
}
