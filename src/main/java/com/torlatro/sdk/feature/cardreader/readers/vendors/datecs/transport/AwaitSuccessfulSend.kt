package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.receiveAsFlow

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

/**
 * Await response for the [command] else fail with something.
 */
internal suspend fun ReaderTransportImpl.awaitSuccessfulSend(
    command: CroneCommand,
    encrypt: Boolean
): Send {
    // Send.
    if (!write(command, encrypt)) return Send.SendFailed
    // Listen on responses.
    return SuccessfulSendFlow(CommandResponseFlow(responses.receiveAsFlow(), command))
        // Take the first response.
        .firstOrNull() ?: Send.ReceiveFailed
}
