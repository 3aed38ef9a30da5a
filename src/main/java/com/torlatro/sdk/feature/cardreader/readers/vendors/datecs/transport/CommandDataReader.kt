/*
 * Fetches command response bytes from the shared transport; the result may be null.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

internal class CommandDataReader(private val transportImpl: ReaderTransportImpl) {
    suspend operator fun invoke(): ByteArray? =
        transportImpl.readData()
}
