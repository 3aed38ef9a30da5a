package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

import R6.i_2

/**
 * Source of discovery requests; each implementation decides how and when they are produced.
 */
interface ReaderDiscoveryRepository {
  fun requests(): i_2
}
