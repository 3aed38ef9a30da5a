package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log

/**
 * Created on first use, then shared for every DatecsReaderV1 log line.
 */
internal val Log.Companion.datecsReaderV1: Log by lazy { Log.get("DatecsReaderV1") }
