/*
 * Formats byte ranges as upper-case hex text; the file-level JVM name gives Java callers a class
 * named ByteArrayExt.
 */
@file:JvmName("ByteArrayExt")

package com.torlatro.sdk.io

/**
 * Upper-case hex of [length] bytes from [offset], two digits a byte.
 */
fun ByteArray.toHexString(offset: Int = 0, length: Int = size - offset): String {
    val result = StringBuilder(length * 2)
    for (i in offset until offset + length) {
        val b = this[i].toInt() and 0xff
        // Masking maps byte -91 to 165 (0xA5), which gives "A" then "5".
        result.append(HEX[b ushr 4]).append(HEX[b and 0x0f])
    }
    return result.toString()
}

private const val HEX = "0123456789ABCDEF"
