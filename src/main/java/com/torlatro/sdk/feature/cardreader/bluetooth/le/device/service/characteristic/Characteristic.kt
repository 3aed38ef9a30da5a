package com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic

/**
 * A GATT characteristic, known by its UUID string.
 */
data class Characteristic(val uuid: String)
