package com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service

/**
 * A GATT service, known by its UUID string.
 */
data class Service(val uuid: String)
