/*
 * Narrows a flow of maps keyed by serial number to the one value for a single transport. Each
 * upstream map gives one downstream emission, which is null when the key is absent.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReaderTransportMappedFlow(
    private val upstream: Flow<Map<String, UInt?>>,
    private val transport: ReaderTransportImpl
) : Flow<UInt?> {
    override suspend fun collect(collector: FlowCollector<UInt?>) {
        // The serial number is read again for every map, not captured when collection starts.
        upstream.collect(
            ReaderTransportMappedCollector(
                downstream = collector,
                transport = transport
            )
        )
    }
}
