/*
 * Pairs one discovery candidate with a function that turns cached reader info, or null, into a
 * flow of possibly-null discovery results.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

import kotlinx.coroutines.flow.Flow

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo

internal data class DiscoveryRequest(
  val candidate: DiscoveryCandidate,
  val discoveryFlow: (ReaderInfo?) -> Flow<DiscoveryResult?>,
)
