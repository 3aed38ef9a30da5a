package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * A reader model the user may pick, with the readers of that model found nearby.
 */
class AvailableModel(val readerModel: ReaderModel, val detected: List<Device>)
