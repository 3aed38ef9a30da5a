/*
 * Holds the reader identity built by decodeReaderInfo, and bluetoothAddress is null when the
 * response lacks one.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

data class ReaderInfo(
    val serialNumber: String,
    val readerModel: ReaderModel,
    val readerColor: ReaderColor,
    val bluetoothAddress: String?
)
