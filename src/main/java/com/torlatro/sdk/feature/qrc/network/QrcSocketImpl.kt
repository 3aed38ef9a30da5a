/*
 * Drives one QR-code WebSocket session as a state machine. Public actions and OkHttp listener
 * callbacks are all posted to the events loop, where actionInternal reduces each action against
 * the current state. It then runs side effects that compare the previous and next state: it closes
 * the socket when leaving a socket-holding state and sends outgoing events when the result is
 * Ready. Incoming frames are parsed and pings are answered directly. Other events show up as a
 * brief Event state before returning to Ready.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException

/**
 * The factory is called at most once per instance, on a Start from Initial, with the URL and a
 * fresh listener. stateFactory receives a null change callback and creates the state, starting at
 * Initial by default.
 */
internal class QrcSocketImpl(
    private val factory: (String, WebSocketListener) -> WebSocket,
    private val eventsLoop: EventsLoop,
    log: Log,
    stateFactory: ((((QrcSocket.State, QrcSocket.State) -> Unit)?) -> MutableState<QrcSocket.State>) = { MutableState.create(QrcSocket.State.Initial, it) },
) : QrcSocket {

    private val logger = log.get("QrcSocket")

    // Observers read the session from this state; it is only changed inside actionInternal, on the
    // events loop.
    override val state: MutableState<QrcSocket.State> = stateFactory(null)

    override fun action(action: QrcSocket.Action) {
        // Posting keeps every reduction on the events loop, so actions and socket callbacks are
        // applied one at a time in posting order.
        eventsLoop.post { actionInternal(action) }
    }

    // Reduces the action into the next state, then runs the side effects of the transition
    private fun actionInternal(action: QrcSocket.Action) {
        state.update { current ->
            val next = when (action) {
                is QrcSocket.Action.Internal.OnOpened -> onOpened(current)
                is QrcSocket.Action.Internal.OnMessage -> onMessage(current, action.event)
                is QrcSocket.Action.Internal.OnMessageDone -> onMessageDone(current, action.event)
                // A close from the server or transport leads to Closed, the same as an explicit
                // Stop.
                QrcSocket.Action.Internal.OnClosed -> onStop(current)
                is QrcSocket.Action.Start -> onStart(current, factory, action.url)
                QrcSocket.Action.Stop -> onStop(current)
                is QrcSocket.Action.Send -> current
            }
            // Effects see both states. For example, Stop while Ready gives prev Ready and next
            // Closed, which closes the socket.
            onEffect(current, next, action)
            next
        }
    }

    private fun onEffect(
        prev: QrcSocket.State,
        next: QrcSocket.State,
        action: QrcSocket.Action
    ) {
        if (prev is QrcSocket.State.HasSocket && next !is QrcSocket.State.HasSocket) {
            // Code 1000 is the normal-closure status of the WebSocket protocol.
            prev.socket.close(1_000, null)
        }

        // Sending happens only when the state after reduction is Ready, so a Send during Opening,
        // Event or Closed goes nowhere.
        if (next is QrcSocket.State.Ready && action is QrcSocket.Action.Send) {
            val string = action.event.toInternalEventOut().toJSONObject().toString()
            next.socket.send(string)
        }
    }

    // OkHttp calls these callbacks on its own threads, so each one posts to the events loop before
    // touching state. Inside that task it calls actionInternal directly rather than posting a
    // second time.
    private inner class SocketListener : WebSocketListener() {
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
            eventsLoop.post {
                super.onClosed(webSocket, code, reason)
                actionInternal(QrcSocket.Action.Internal.OnClosed)
            }

        /**
         * A failure is handled like a close, so the state goes to Closed.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            eventsLoop.post {
                super.onFailure(webSocket, t, response)
                actionInternal(QrcSocket.Action.Internal.OnClosed)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            eventsLoop.post {
                super.onMessage(webSocket, text)
                logger.d("Socket App -> Backup $text")
                // Malformed JSON is logged and the frame is skipped without changing state.
                val event = try {
                    text.toEventIn()
                } catch (e: JSONException) {
                    logger.d("Socket frame dropped: ${e.message}")
                    return@post
                }
                when (event) {
                    // Pings are answered with Pong straight on the socket and never reach the
                    // state.
                    SocketEventIn.Ping -> webSocket.send(SocketEventOut.Pong.toJSONObject().toString())
                    else -> event?.toPublicEventIn()?.let {
                        // Both actions run in the same loop task, so observers see Ready, then
                        // Event carrying this event, then Ready again.
                        actionInternal(QrcSocket.Action.Internal.OnMessage(it))
                        actionInternal(QrcSocket.Action.Internal.OnMessageDone(it))
                    }
                }
            }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            eventsLoop.post {
                super.onOpen(webSocket, response)
                actionInternal(QrcSocket.Action.Internal.OnOpened)
            }
        }
    }

    // Only Opening becomes Ready on open; an open arriving in any other state is ignored.
    private fun onOpened(current: QrcSocket.State) =
        (current as? QrcSocket.State.Opening)?.let {
            QrcSocket.State.Ready(it.socket)
        } ?: current

    private fun onMessage(current: QrcSocket.State, event: QrcSocket.EventIn): QrcSocket.State =
        if (current is QrcSocket.State.Ready) QrcSocket.State.Event(event, current.socket)
        else current

    // The identity check means only the event that set this Event state can clear it.
    private fun onMessageDone(current: QrcSocket.State, event: QrcSocket.EventIn): QrcSocket.State =
        if (current is QrcSocket.State.Event && event === current.event) {
            QrcSocket.State.Ready(current.socket)
        } else current

    private fun onStart(
        current: QrcSocket.State,
        factory: (String, WebSocketListener) -> WebSocket,
        url: String
    ): QrcSocket.State =
        if (current is QrcSocket.State.Initial) {
            // Start only acts from Initial, so a second Start, or a Start after Closed, creates no
            // new socket.
            QrcSocket.State.Opening(factory(url, SocketListener()))
        } else current

    // Any state, including Initial, moves to Closed. Because onStart needs Initial, the instance
    // cannot be started again afterwards.
    private fun onStop(current: QrcSocket.State): QrcSocket.State =
        QrcSocket.State.Closed

}
