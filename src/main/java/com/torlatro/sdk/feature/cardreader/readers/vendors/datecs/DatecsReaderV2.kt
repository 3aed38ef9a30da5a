package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log

internal val Log.Companion.datecsReaderV2: Log by lazy { Log.get("DatecsReaderV2") }

/**
 * File-private, so the same name in DatecsReaderV3.kt does not clash.
 */
private const val FEATURE_RESET = "payments-sdk-android-cardreader-reset"
