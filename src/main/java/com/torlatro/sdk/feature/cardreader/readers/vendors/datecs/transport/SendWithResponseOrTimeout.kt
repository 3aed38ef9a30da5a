/*
 * Sends one command that expects a reply and bounds the whole write-and-await by a timeout,
 * turning expiry into Send.Timeout with a debug log.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.withTimeoutOrNull

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

/**
 * Send the [command] and await its response or [Send.Timeout].
 */
internal suspend fun ReaderTransportImpl.sendWithResponseOrTimeout(
    command: CroneCommand,
    timeout: Long?,
    encrypt: Boolean
): Send {
    // Transaction state is updated before the write, so it changes even if the send later fails or
    // times out.
    updateTransactionState(command)

    // A null timeout means 10000 ms; awaitSuccessfulSend never returns null, so null here only
    // means the limit expired and the await was cancelled.
    return withTimeoutOrNull(timeout ?: 10000L) { awaitSuccessfulSend(command, encrypt) }
        ?: Send.Timeout.also { logger.d("Timeout for sending command with response. Request command: $command") }
}
