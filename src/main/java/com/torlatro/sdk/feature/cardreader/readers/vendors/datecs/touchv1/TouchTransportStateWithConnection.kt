/*
 * Marks the transport states that carry a live pinpad socket.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

/**
 * A touch transport state that holds the open pinpad socket.
 */
internal interface TouchTransportStateWithConnection {
    val socket: PinpadSocket
}
