/*
 * Converts hex text into bytes for command templates, and declares the parser states, block tags
 * and JSON keys that ParametrisedCommandImpl relies on.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import java.io.IOException

@Throws(IOException::class)
internal fun parseByteArrayString(value: String, offset: Int = 0, length: Int = value.length): ByteArray {
    // Each byte needs two characters, so a span of odd length is rejected before any parsing.
    if (length % 2 != 0) {
        throw IOException("Wrong amount of chars in command [$value]")
    }
    return try {
        List(length / 2) {
            // The high nibble comes first: for "0A1f" with the defaults, the pairs give 0*16+10=10
            // and 1*16+15=31, so the result is [0x0A, 0x1F]. offset moves the window without
            // copying the string.
            toNumber(value[it * 2 + offset]) * 16 + toNumber(value[it * 2 + 1 + offset])
        }.run {
            ByteArray(length / 2) {
                get(it).toByte()
            }
        }
    } catch (e: NumberFormatException) {
        throw IOException("Command [$value] contains invalid character", e)
    }
}

private fun toNumber(char: Char): Int {
    return when (char) {
        in '0'..'9' -> {
            char.code - '0'.code
        }

        in 'A'..'F' -> {
            char.code - 'A'.code + 10
        }

        in 'a'..'f' -> {
            char.code - 'a'.code + 10
        }

        else -> {
            throw NumberFormatException("Character $char is not a HEX digit")
        }
    }
}

internal const val COMMAND_PARSER_STATE_BYTE = 0
internal const val COMMAND_PARSER_STATE_PARAMETER = 1

internal const val COMMAND_BLOCK_TAG_HEX = 0x01
internal const val COMMAND_BLOCK_TAG_PARAMETER = 0x02

internal const val COMMAND_HEX = "HEX"
internal const val COMMAND_PARAMETERS = "PARAMETERS"
internal const val COMMAND_PARAM_LENGTH = "FIXED_LENGTH"
internal const val COMMAND_HAS_CHECKSUM = "HAS_CHECKSUM"
