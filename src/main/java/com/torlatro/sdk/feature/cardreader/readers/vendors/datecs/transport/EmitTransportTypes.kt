/*
 * Forwards the transport types of the current reader connection to a collector, emitting a single
 * empty list when there is no connection.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderTransportType

/**
 * emitAll suspends until the connection's transportTypes flow completes, so with a connection this
 * call lasts as long as that flow; with null it emits emptyList once and returns.
 */
internal suspend fun FlowCollector<List<ReaderTransportType>>.emitTransportTypes(connection: ReaderConnection?) =
    emitAll(connection?.transportTypes ?: flowOf(emptyList()))
