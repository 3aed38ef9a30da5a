/*
 * Tells which direct route a pairing came by; the pairing analytics report it by its enum name.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

/**
 * How a reader asked to be paired without a scan: plugged in, or by a link from an NFC tag or a
 * QR code.
 */
enum class DirectPairType {
    USB,
    NFC,
    QRC,
}
