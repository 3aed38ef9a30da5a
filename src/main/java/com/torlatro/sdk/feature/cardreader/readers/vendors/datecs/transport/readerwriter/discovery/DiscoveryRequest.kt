package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

import R6.i_2

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo

/**
 * discoveryFlow takes a ReaderInfo, so it can be built only once reader info exists.
 */
data class DiscoveryRequest(
  val candidate: DiscoveryCandidate,
  val discoveryFlow: (ReaderInfo) -> i_2,
)
