package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo

/**
 * Reader details as the device info reply gives them; a field the reader did not report is null.
 */
class DatecsDeviceInfo(
    val serial: String?,
    val capabilities: ReaderCapabilities?,
    val software: ReaderSoftwareInfo?,
    val batteryState: ReaderBatteryState?,
    val dukptKsnSize: Int,
    val hardwareModel: String?,
    val readerColor: Int,
    val bluetoothAddress: String?,
    val safTag: Int,
)
