package com.torlatro.sdk.feature.cardreader.readers.core.extensions

import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.Reader

/**
 * The transport a multi-transport reader is connected over, or the one it was last connected
 * over; null for other readers.
 */
internal fun Reader.toAnalyticsConnectionType(): String? =
    (this as? MultiTransportReader)?.let { it.activeTransportType.value ?: it.previousActiveTransportType }?.text
