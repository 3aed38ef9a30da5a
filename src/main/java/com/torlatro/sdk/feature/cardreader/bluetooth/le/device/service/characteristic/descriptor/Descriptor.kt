package com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.descriptor

/**
 * A GATT descriptor, known by its UUID string.
 */
data class Descriptor(val uuid: String)
