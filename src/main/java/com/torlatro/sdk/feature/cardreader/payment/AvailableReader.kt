/*
 * Describes one paired reader offered to payments, joining its tag, info, battery state and Reader
 * handle.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState

/**
 * A paired reader that a payment may use. [isOnline] is true when the reader is connected or
 * sleeping, so that it can be woken up.
 */
class AvailableReader(
    val tag: String,
    val info: CardReaderInfo,
    val batteryState: ReaderBatteryState,
    available: Boolean,
    val reader: Reader,
) {
    /**
     * Taken once from the constructor argument, so it never changes for this instance; a newer
     * reading needs a new AvailableReader.
     */
    val isOnline: Boolean = available

    /**
     * Prints only the tag and the online flag.
     */
    override fun toString() = "AvailableReader[$tag, online=$isOnline]"
}
