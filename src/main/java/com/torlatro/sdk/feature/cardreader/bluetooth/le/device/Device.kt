package com.torlatro.sdk.feature.cardreader.bluetooth.le.device

/**
 * A Bluetooth LE device, known by its address.
 */
data class Device(val id: String)
