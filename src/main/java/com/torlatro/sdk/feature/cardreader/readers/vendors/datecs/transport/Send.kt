/*
 * Outcome of sending a command: either a successful response, or failure at send, at receive, or
 * on timeout.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

internal interface Send {
    data class Successful(val response: CroneCommand) : Send
    object SendFailed : Send
    object ReceiveFailed : Send
    object Timeout : Send
}
