package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderTransportType

/**
 * Emit the power state of the first transport type: none without a transport,
 * the Bluetooth state for Bluetooth, else always powered on.
 */
internal suspend fun FlowCollector<Boolean?>.emitPoweredOn(
    impl: ReaderTransportImpl,
    types: List<ReaderTransportType>,
) = emitAll(
    when (types.firstOrNull()) {
        // Only the first transport type counts, and later entries are never consulted; an empty
        // list emits null rather than false.
        null -> flowOf(null)
        is ReaderTransportType.Bluetooth -> impl.bluetoothPoweredOn()
        else -> flowOf(true)
    }
)
