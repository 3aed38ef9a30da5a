/*
 * Holds what a successful discovery yields: reader info, the open reader-writer, and a flow tied
 * to disconnection, which completes without emitting on the Bluetooth path.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

import kotlinx.coroutines.flow.Flow

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriter

internal data class DiscoveryResult(
  val info: ReaderInfo,
  val readerWriter: TransportReaderWriter,
  val disconnectionFlow: Flow<*>,
)
