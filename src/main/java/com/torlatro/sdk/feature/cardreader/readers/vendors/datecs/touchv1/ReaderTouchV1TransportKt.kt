/*
 * Provides the transport's logger, created lazily on first access as an extension on
 * Log.Companion, and its timeout constants in seconds.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.util.Log

private val datecsReaderTouchV1TransportDelegate = lazy {
    Log.DatecsReaderTouchV1.get("Transport")
}

internal val Log.Companion.datecsReaderTouchV1Transport by datecsReaderTouchV1TransportDelegate

internal const val COMMAND_TIMEOUT_SEC = 3L

private const val CONNECT_TIMEOUT_SEC = 30L

private const val TAG_TOUCH_READER_V1_TRANSPORT_CONNECTION_TIMEOUT = "TouchReaderV1TransportConnectionTimeout"
