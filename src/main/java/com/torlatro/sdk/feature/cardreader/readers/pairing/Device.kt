package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor

/**
 * A reader found by a scan, or named by a direct pair request.
 */
data class Device(
    val name: String,
    val color: ReaderColor,
    val serial: String,
    val address: String,
    val rssi: Short,
    val isPowerOn: Boolean,
)
