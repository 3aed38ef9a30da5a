/*
 * Maps the reported hardware model string to a ReaderModel, and unknown strings give null, which
 * rejects the reader info.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

private const val CONTAINER_HEADER_SIZE = 6

internal fun String.toReaderModel(): ReaderModel? =
    when (this) {
        "zalsaVel Card Reader Two" -> ReaderModel.DatecsV2
        "zalsaVel Card Reader Three" -> ReaderModel.DatecsV3
        else -> null
    }
