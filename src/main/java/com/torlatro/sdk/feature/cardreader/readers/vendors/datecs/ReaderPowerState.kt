/*
 * Only two values; none stands for an unknown state.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

/**
 * Whether a reader is switched on, as its Bluetooth advert tells.
 */
enum class ReaderPowerState {
    PowerOn,
    PowerOff,
}
