/*
 * The three battery conditions a payment screen can show for a reader.
 */
package com.torlatro.sdk.feature.cardreader.payment

/**
 * The reader's battery as the payment screens show it.
 */
enum class BatteryStatus {
    Charging,
    NotCharging,
    LowLevel,
}
