package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

/**
 * Write without awaiting for any response.
 */
internal suspend fun ReaderTransportImpl.writeWithoutResponse(command: CroneCommand): SendWithoutResponse {
    // Write.
    val write = write(command, true)
    // Map.
    return if (write) SendWithoutResponse.Successful else SendWithoutResponse.Failed
}
