package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

import R6.i_2

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriter

/**
 * Keeps the reader info, its reader-writer and disconnectionFlow together, so callers receive all
 * three as one value.
 */
data class DiscoveryResult(
  val info: ReaderInfo,
  val readerWriter: TransportReaderWriter,
  val disconnectionFlow: i_2,
)
