/*
 * XORs the unsigned bytes of a range into one checksum byte; an empty range gives 0.
 */
package com.torlatro.sdk.feature.cardreader.readers

fun ByteArray.calculateXorChecksum(offset: Int = 0, size: Int = this.size - offset): Byte {
    var result = 0
    asSequence().drop(offset).take(size).forEach {
        result = result xor it.toInt().and(0xFF)
    }

    return result.toByte()
}
