/*
 * Flattens a reader's info and battery state into one value describing the selected reader,
 * reducing the battery state to a three-way BatteryStatus.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo

class SelectedReaderInfo(
        val tag: String,
        val model: ReaderModel,
        val name: String,
        val color: ReaderColor,
        val serial: String,
        val capabilities: ReaderCapabilities,
        val software: ReaderSoftwareInfo,
        val batteryStatus: BatteryStatus,
        val safTag: Int
) {
    /**
     * Delegates to the battery-state constructor, which in turn delegates to the primary one.
     */
    constructor(tag: String, info: CardReaderInfo, stats: CardReaderStats) : this(tag, info, stats.batteryState)

    constructor(tag: String, info: CardReaderInfo, batteryState: ReaderBatteryState) : this(
            tag,
            info.model,
            info.name,
            info.color,
            info.serial,
            info.capabilities,
            info.software,
            when {
                // Charging wins regardless of level. When not charging, level 30 gives LowLevel
                // and 31 gives NotCharging, and any other battery state also gives NotCharging.
                batteryState is ReaderBatteryState.Charging -> BatteryStatus.Charging
                batteryState is ReaderBatteryState.NotCharging && batteryState.level <= 30 -> BatteryStatus.LowLevel
                else -> BatteryStatus.NotCharging
            },
            info.safTag
    )
}
