package com.torlatro.sdk.feature.cardreader.readers.core

import transport.TransportTypesState
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType

internal interface MultiTransportReader : Reader {
    fun getActiveTransportType(): TransportTypesState
    /**
     * Nullable, so callers must handle a null previous type.
     */
    fun getPreviousActiveTransportType(): TransportType?
}
