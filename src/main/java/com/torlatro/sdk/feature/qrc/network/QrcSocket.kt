/*
 * Defines the contract for a socket component that is driven by commands and observed through a
 * state holder: callers pass Action values to action and read the current State from state. Start
 * carries a URL and Send wraps an outgoing EventOut, while the Internal subclasses are further
 * Action values that carry incoming EventIn messages. Opening, Ready and Event hold an okhttp
 * WebSocket and implement HasSocket, so code can reach the socket without checking which of the
 * three it has. Every sealed type overrides toString with a fixed label, so values print as short
 * readable names.
 */
package com.torlatro.sdk.feature.qrc.network

import okhttp3.WebSocket

interface QrcSocket {

    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)

    sealed class Action(private val label: String) {

        class Start(val url: String) : Action("Start")
        object Stop : Action("Stop")
        class Send(val event: EventOut) : Action("Send")

        // Each Internal label gets an Internal. prefix, so OnOpened prints as Internal.OnOpened,
        // and OnMessage embeds the event's own label, e.g. Internal.OnMessage(Scanned).
        sealed class Internal(name: String) : Action("Internal.$name") {
            object OnOpened : Internal("OnOpened")
            object OnClosed : Internal("OnClosed")
            class OnMessage(val event: EventIn) : Internal("OnMessage($event)")
            class OnMessageDone(val event: EventIn) : Internal("OnMessageDone($event)")
        }

        override fun toString() = label
    }

    sealed class State(private val label: String) {

        sealed interface HasSocket {
            val socket: WebSocket
        }

        object Initial : State("Initial")
        class Opening(override val socket: WebSocket) : State("Opening"), HasSocket
        class Ready(override val socket: WebSocket) : State("Ready"), HasSocket
        /**
         * Pairs the latest incoming event with the socket, so a consumer can react to the event
         * and still send on the same connection.
         */
        class Event(val event: EventIn, override val socket: WebSocket) : State("Event"), HasSocket

        /**
         * Initial and Closed carry no socket and do not implement HasSocket.
         */
        object Closed : State("Closed")

        override fun toString() = label
    }

    sealed class EventIn(private val label: String) {

        class Subscribed(val qrcSessionUuid: String) : EventIn("Subscribed")
        object Scanned : EventIn("Scanned")
        object Processed : EventIn("Processed")
        class Completed(val ack: String) : EventIn("Completed")
        /**
         * The label includes the error type's label, e.g. Error Timeout or Error Unknown(42), and
         * message defaults to null.
         */
        class Error(val type: ErrorType, val message: String? = null) : EventIn("Error $type")

        override fun toString() = label
    }

    sealed class EventOut(private val label: String) {

        class Subscribe(val qrcSessionUuid: String) : EventOut("Subscribe")

        override fun toString() = label
    }

    sealed class ErrorType(private val label: String) {

        /**
         * The code is only a constructor parameter, so it survives only inside the label and no
         * property exposes it.
         */
        class Unknown(code: Int) : ErrorType("Unknown($code)")
        object CaptureIssue : ErrorType("CaptureIssue")
        object IllegalState : ErrorType("IllegalState")
        object FailedToHandle : ErrorType("FailedToHandle")
        object Timeout : ErrorType("Timeout")
        object Cancelled : ErrorType("Cancelled")
        object Failed : ErrorType("Failed")

        override fun toString() = label
    }

    /**
     * An empty companion lets extension members be declared on QrcSocket.Companion.
     */
    companion object
}
