package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log

internal val Log.Companion.datecsReaderV3: Log by lazy { Log.get("DatecsReaderV3") }

/**
 * File-private; the same reset key string is used in DatecsReaderV2.kt.
 */
private const val FEATURE_RESET = "payments-sdk-android-cardreader-reset"

private const val FEATURE_SET_BRIGHTNESS = "payments-sdk-android-set-brightness"
