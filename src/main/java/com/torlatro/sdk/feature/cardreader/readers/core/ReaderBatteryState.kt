/*
 * Models a reader's battery as unknown or as a charge level with a charging flag; create maps raw
 * readings to one of these, and any level outside 0..100 gives Unknown.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

sealed class ReaderBatteryState {
    object Unknown : ReaderBatteryState()
    class Charging(val level : Int) : ReaderBatteryState()
    class NotCharging(val level : Int) : ReaderBatteryState()

    companion object {
        fun create(isCharging : Boolean, level : Int) : ReaderBatteryState {
            return when {
                // For example, level 55 while charging gives Charging(55), while level 101 or -1
                // gives Unknown whatever the charging flag.
                level in 0..100 && isCharging -> Charging(level)
                level in 0..100 && !isCharging -> NotCharging(level)
                else -> Unknown
            }
        }
    }
}
