/*
 * Incoming socket events after parsing. Ping stays internal, while each of the others maps onto a
 * public QrcSocket event.
 */
package com.torlatro.sdk.feature.qrc.network

internal sealed class SocketEventIn {
    class Subscribed(val qrcSessionUuid: String) : SocketEventIn()
    object Scanned : SocketEventIn()
    object Processed : SocketEventIn()
    class Completed(val ack: String) : SocketEventIn()
    class Error(
        val type: QrcSocket.ErrorType,
        val message: String? = null
    ) : SocketEventIn()
    object Ping : SocketEventIn()
}
