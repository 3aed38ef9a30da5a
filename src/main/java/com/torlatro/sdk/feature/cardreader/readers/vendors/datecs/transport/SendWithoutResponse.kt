/*
 * Gives the three results of a one-way write: success, failure or a timeout.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

/**
 * Outcome of writing a command that has no reply.
 */
internal sealed interface SendWithoutResponse {
    object Successful : SendWithoutResponse
    object Failed : SendWithoutResponse
    object Timeout : SendWithoutResponse
}
