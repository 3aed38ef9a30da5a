package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

sealed interface DiscoveryCandidateEvent<K, D : DiscoveryCandidate> {
  data class Added<K, D : DiscoveryCandidate>(
    val key: K,
    val candidate: D,
  ) : DiscoveryCandidateEvent<K, D>

  /**
   * Removal needs only the key, so the candidate type is fixed to the base interface.
   */
  data class Deleted<K>(val key: K) : DiscoveryCandidateEvent<K, DiscoveryCandidate>
}
