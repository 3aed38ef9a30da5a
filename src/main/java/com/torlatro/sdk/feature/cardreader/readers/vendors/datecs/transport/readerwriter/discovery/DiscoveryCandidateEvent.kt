package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

sealed interface DiscoveryCandidateEvent<K, out D : DiscoveryCandidate> {
  data class Added<K, D : DiscoveryCandidate>(
    val key: K,
    val candidate: D,
  ) : DiscoveryCandidateEvent<K, D>

  /**
   * Removal needs only the key, so it carries no candidate and fits an event stream of any
   * candidate type.
   */
  data class Deleted<K>(val key: K) : DiscoveryCandidateEvent<K, Nothing>
}
