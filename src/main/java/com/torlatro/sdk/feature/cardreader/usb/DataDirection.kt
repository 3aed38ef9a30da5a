/*
 * IN carries data to the host, OUT from it, and UNKNOWN marks any other direction.
 */
package com.torlatro.sdk.feature.cardreader.usb

/**
 * The direction of a USB endpoint, seen from the host.
 */
internal enum class DataDirection {
    IN,
    OUT,
    UNKNOWN
}
