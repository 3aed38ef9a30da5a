/*
 * Logger, endpoint mapping and timeout constants for signature collection; signatureUrl maps the
 * four Datecs models to one path and throws AssertionError for any other.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal val Log.Companion.readerSignatureCollector by lazy { Log.transaction.get("ReaderSignatureCollector") }

internal val ReaderModel.signatureUrl
    get() = when (this) {
        ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.DatecsV3, ReaderModel.DatecsTouchV1 -> "datecs/signature"
        else -> throw AssertionError("Not supported model $this")
    }

private const val DATECS_SIGNATURE_URL = "datecs/signature"
internal const val TAG_PREFIX = "signature_timeout_"
/**
 * Minutes an uncollected signature may wait before the transaction fails.
 */
internal const val INTERVAL_M = 3L
