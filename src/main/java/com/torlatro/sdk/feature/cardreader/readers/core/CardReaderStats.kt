/*
 * Declares read-only stats; the companion is empty, so any function called on it comes from an
 * extension.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus

/**
 * What a connected reader reports beside its state: card, battery and software update.
 */
interface CardReaderStats {
    val cardPresenceState: CardPresenceState
    val batteryState: ReaderBatteryState
    val updateStatus: ReaderUpdateStatus

    companion object
}
