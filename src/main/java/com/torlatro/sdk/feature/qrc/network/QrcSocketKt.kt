/*
 * Builds QrcSocket instances and converts events between their public and wire forms. The first
 * create opens sockets through a derived OkHttp client that adds a trace header, while the second
 * takes the state and socket factories directly. The two converters translate public QrcSocket
 * events to internal wire events and back.
 */
@file:JvmName("QrcSocketKt")

package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Each socket opening builds a derived client whose interceptor adds the encoded id as a trace
 * header to the handshake request; the given client is not modified.
 */
fun QrcSocket.Companion.create(
    id: UUID,
    okHttpClient: OkHttpClient,
    eventsLoop: EventsLoop,
    log: Log
): QrcSocket =
    QrcSocketImpl({ url, socketListener ->
        okHttpClient.newBuilder().apply { addInterceptor(TraceInterceptor(id)) }.build().newWebSocket(Request.Builder().url(url).build(), socketListener)
    }, eventsLoop, log)

/**
 * Lets the caller supply both how the state is created and how sockets are opened.
 */
fun QrcSocket.Companion.create(
    stateFactory: ((((QrcSocket.State, QrcSocket.State) -> Unit)?) -> MutableState<QrcSocket.State>),
    factory: (String, WebSocketListener) -> WebSocket,
    eventsLoop: EventsLoop,
    log: Log
): QrcSocket =
    QrcSocketImpl(factory, eventsLoop, log, stateFactory)

internal fun QrcSocket.EventOut.toInternalEventOut() =
    when (this) {
        is QrcSocket.EventOut.Subscribe -> SocketEventOut.Subscribe(
            qrcSessionUuid
        )
    }

/**
 * Ping maps to null because it has no public form; QrcSocketImpl answers pings before this mapping
 * is reached.
 */
internal fun SocketEventIn.toPublicEventIn(): QrcSocket.EventIn? =
    when (this) {
        is SocketEventIn.Subscribed -> QrcSocket.EventIn.Subscribed(qrcSessionUuid)
        is SocketEventIn.Scanned -> QrcSocket.EventIn.Scanned
        is SocketEventIn.Processed -> QrcSocket.EventIn.Processed
        is SocketEventIn.Completed -> QrcSocket.EventIn.Completed(ack)
        is SocketEventIn.Error -> QrcSocket.EventIn.Error(type)
        is SocketEventIn.Ping -> null
    }
