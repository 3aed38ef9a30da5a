/*
 * Holds the data for pairing a reader directly; readerColor maps color code 0 to White, 1 to Black
 * and any other value to Unknown.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

data class DirectPairData(
    val code: String,
    val color: Int,
    val model: ReaderModel,
    val bluetoothAddress: String?,
    val type: DirectPairType
) {
    val readerColor
        get() = when (color) {
            0 -> ReaderColor.White
            1 -> ReaderColor.Black
            else -> ReaderColor.Unknown
        }
}
