/*
 * Holds a reader's software version code and name, firmware version and optional Bluetooth
 * version.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

data class ReaderSoftwareInfo(
    val softwareVersionCode: Long,
    val softwareVersionName: String,
    val firmwareVersion: String,
    val bluetoothVersion: String? = null
)
