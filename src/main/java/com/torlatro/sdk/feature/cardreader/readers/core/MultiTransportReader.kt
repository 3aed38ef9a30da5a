/*
 * Extends Reader with the transport currently in use, wrapped in a TransportTypesState, plus the
 * transport that was active before it.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportTypesState

internal interface MultiTransportReader : Reader {
    val activeTransportType: TransportTypesState<TransportType?>
    val previousActiveTransportType: TransportType?
}
