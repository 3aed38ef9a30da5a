/*
 * Outgoing socket events: Subscribe carries the session id, and Pong answers a server Ping.
 */
package com.torlatro.sdk.feature.qrc.network

internal sealed class SocketEventOut {
    class Subscribe(val qrcSessionUuid: String) : SocketEventOut()
    object Pong : SocketEventOut()
}
