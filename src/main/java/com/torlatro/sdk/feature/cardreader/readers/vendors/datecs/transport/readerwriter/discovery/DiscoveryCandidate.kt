package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType

/**
 * Interface that describes some reader device discovery candidate.
 */
interface DiscoveryCandidate {
    val readerModel: ReaderModel
    val transportType: TransportType

    /**
     * Null for candidates found over USB.
     */
    val bluetoothAddress: String?
}
