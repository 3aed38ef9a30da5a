package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

/**
 * Reads the next chunk the reader sent; null when nothing can be read.
 */
internal typealias ReadData = suspend () -> ByteArray?
