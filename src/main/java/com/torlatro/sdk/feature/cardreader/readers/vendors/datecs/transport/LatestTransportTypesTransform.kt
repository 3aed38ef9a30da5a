package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderTransportType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class LatestTransportTypesTransform {
    /**
     * Forwards each transport-type list from the connection and suspends until that flow completes.
     */
    suspend operator fun invoke(collector: FlowCollector<List<ReaderTransportType>>, connection: ReaderConnection) {
        collector.emitAll(connection.transportTypes)
    }
}
