/*
 * Builds short reference numbers: the input bytes are hashed with SHA-256, encoded as unpadded
 * Base32 and cut to the first ten characters, so equal inputs always give equal references.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import java.security.MessageDigest

/**
 * Implementation of Base32 encoding.
 */
internal fun encodeAsBase32String(data: ByteArray): String {
    val buffer = StringBuffer((data.size + 7) * 8 / 5)

    var currByte: Int // current unconverted byte
    var digit: Int // current 5 bit digit

    var index = 0 // bit position inside the current byte

    var offset = 0
    while (offset < data.size) {
        currByte = data[offset].toInt()
        // Turns the signed byte into an unsigned value, so -1 becomes 255.
        if (currByte < 0) {
            currByte += 256
        }
        // When fewer than five bits are left in this byte, the digit takes its remaining bits from
        // the next byte, or from zero bits past the end. For the single byte 0xFF this gives
        // digits 31 and 28, which encode as "74".
        if (index > 3) {
            // the digit spans the current and the next byte
            offset++
            var nextByte: Int
            if (offset < data.size) {
                nextByte = data[offset].toInt()
                if (nextByte < 0) {
                    nextByte += 256
                }
            } else {
                nextByte = 0
            }
            val part = currByte and (0xFF shr index)
            index = (index + 5) % 8
            digit = (part shl index) or (nextByte shr (8 - index))
        } else {
            index += 5
            digit = (currByte shr (8 - index)) and 0x1F
            index %= 8
            if (index == 0) {
                offset++
            }
        }

        buffer.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[digit])
    }
    return buffer.toString()
}

internal fun ByteArray.toReferenceNumber(): String {
    val sha256 = MessageDigest.getInstance("SHA-256").digest(this)

    return encodeAsBase32String(sha256).replace("=", "", false).substring(0, 10)
}
