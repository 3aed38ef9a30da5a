/*
 * For example, a reader linked by both USB and Bluetooth has priorities 0 and 2, so USB carries
 * the commands.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.transport

/**
 * The link a reader is connected over; [text] is how requests and analytics name it. Of two links
 * to one reader, the one with the lower [priority] carries the commands: cable before dock before
 * Bluetooth.
 */
enum class TransportType(val text: String, val priority: Int) {
    Usb("usb", 0),
    Dock("dock", 1),
    Bluetooth("bluetooth", 2),
}
