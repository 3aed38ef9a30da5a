/*
 * Holds the three stats as plain immutable values given at construction.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus

internal class CardReaderStatsImpl(
    override val cardPresenceState: CardPresenceState,
    override val batteryState: ReaderBatteryState,
    override val updateStatus: ReaderUpdateStatus
) : CardReaderStats
