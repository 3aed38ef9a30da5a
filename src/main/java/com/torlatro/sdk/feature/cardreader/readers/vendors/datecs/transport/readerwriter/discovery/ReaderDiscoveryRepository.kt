/*
 * Exposes pending reader discovery work as a stream of discovery requests.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

import kotlinx.coroutines.flow.Flow

internal interface ReaderDiscoveryRepository {
  fun requests(): Flow<DiscoveryRequest>
}
