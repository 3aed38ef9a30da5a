/*
 * Writes one command with no reply expected, bounding the write by a fixed limit and mapping
 * expiry to SendWithoutResponse.Timeout.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.withTimeoutOrNull

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

/**
 * Write without waiting for response from reader.
 */
internal suspend fun ReaderTransportImpl.sendWithoutResponseOrTimeout(command: CroneCommand): SendWithoutResponse {
    // The 10000 ms limit is fixed, unlike the response variant's optional timeout;
    // writeWithoutResponse returns non-null, so null only signals expiry.
    return withTimeoutOrNull(10000L) { writeWithoutResponse(command) }
        ?: SendWithoutResponse.Timeout.also { logger.d("Timeout for sending command for response. Request command: $command") }
}
