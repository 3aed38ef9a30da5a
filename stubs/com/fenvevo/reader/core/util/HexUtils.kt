package com.fenvevo.reader.core.util

/**
 * Stand-in for the card-reader core library's hex helpers (imported in the tree as util.HexUtils).
 */
object HexUtils {

    /** Two hex digits a byte, upper case, with a space between bytes when [spaced]. */
    @JvmStatic
    fun bytesToHex(bytes: ByteArray, spaced: Boolean): String =
        bytes.joinToString(if (spaced) " " else "") { "%02X".format(it.toInt() and 0xFF) }

    /** The bytes read as one unsigned big-endian number. */
    @JvmStatic
    fun bytesToInt(bytes: ByteArray): Int = bytes.fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xFF) }

    /** At least two hex digits, upper case. */
    @JvmStatic
    fun intToHexString(value: Int): String = "%02X".format(value)
}
