/*
 * Builds and copies reader stats. Each function returns a new CardReaderStatsImpl and leaves the
 * receiver unchanged.
 */
package com.torlatro.sdk.feature.cardreader.readers

import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStatsImpl
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus

/**
 * The impl takes battery before update status, unlike the order of this parameter list.
 */
fun CardReaderStats.copy(
    cardPresenceState: CardPresenceState = this.cardPresenceState,
    updateStatus: ReaderUpdateStatus = this.updateStatus,
    batteryState: ReaderBatteryState = this.batteryState
): CardReaderStats = CardReaderStatsImpl(cardPresenceState, batteryState, updateStatus)

/**
 * Rebuilds the battery state from a charging flag and a level through ReaderBatteryState.create.
 * With an Unknown battery and no arguments, isCharging is false and the level is -1.
 */
fun CardReaderStats.copy(
    isCharging: Boolean = this.batteryState is ReaderBatteryState.Charging,
    batteryLevel: Int = batteryState.toCurrentLevel()
): CardReaderStats = CardReaderStatsImpl(
    cardPresenceState,
    ReaderBatteryState.create(isCharging, batteryLevel),
    updateStatus
)

/**
 * Unknown maps to -1, so copy always has an Int level to pass on.
 */
private fun ReaderBatteryState.toCurrentLevel() = when (this) {
    is ReaderBatteryState.NotCharging -> level
    is ReaderBatteryState.Charging -> level
    is ReaderBatteryState.Unknown -> -1
}

/**
 * Defaults describe a reader with unknown card presence, unknown battery and an up-to-date update
 * status.
 */
fun CardReaderStats.Companion.create(
    cardPresenceState: CardPresenceState = CardPresenceState.Unknown,
    batteryState: ReaderBatteryState = ReaderBatteryState.Unknown,
    updateStatus: ReaderUpdateStatus = ReaderUpdateStatus.UpToDate
): CardReaderStats = CardReaderStatsImpl(cardPresenceState, batteryState, updateStatus)
