/*
 * Runs the link to a pinpad card reader as a state machine. Public commands and internal events
 * become Actions that are posted to the events loop. There each Action is reduced against the
 * current State under a lock, and the transition is handed to mutate. mutate carries out the side
 * effects: it starts a worker thread that opens the socket and reads frames, writes requests,
 * schedules and cancels the timeout, and closes the socket. Follow-up Actions are queued through
 * post rather than reduced inside mutate. The worker posts each frame it reads as a Response, and
 * posts Disconnected when reading ends.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.manager.transport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.ReaderTouchV1Transport.Command
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.ReaderTouchV1Transport.State
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * loop runs every posted action and scheduled timeout. manager supplies the socket.
 */
internal class ReaderTouchV1TransportImpl(private val loop: EventsLoop = EventsLoop.transport, private val manager: PinpadManagerWrapper) : ReaderTouchV1Transport {

    /**
     * Thrown by the reducers when an action has no defined transition in the current state.
     * Because it is an AssertionError, the IOException handlers do not catch it.
     */
    class UnexpectedActionForState(current: State, event: Action) : AssertionError("Action $event is not supported in state $current")

    /**
     * The toString overrides feed the state log line written in action.
     */
    @Suppress("unused")
    sealed class Action {
        object Connect : Action() {
            override fun toString(): String {
                return "Connect"
            }
        }

        class Connected(val socket: PinpadSocket) : Action() {
            override fun toString(): String {
                return "Connected"

            }
        }

        /**
         * mutate reads timeout in seconds, and a value of 0 schedules no timer. When
         * waitForResponse is false, Ready is posted right after the write.
         */
        class Request(val command: CroneCommand, val waitForResponse: Boolean, val timeout: Long) : Action() {
            override fun toString(): String {
                return "Request($command, $waitForResponse, $timeout)"

            }
        }

        class Response(val command: CroneCommand) : Action() {
            override fun toString(): String {
                return "Response($command)"

            }
        }

        class Timeout(val command: CroneCommand) : Action() {
            override fun toString(): String {
                return "Timeout($command)"

            }
        }

        object RequestFail : Action() {
            override fun toString(): String {
                return "RequestFail"

            }
        }

        /**
         * Restores Received to Sent without writing again. The Sent state gets waitForResponse
         * true and timeout 0, so no new timer starts and an earlier one stays scheduled.
         */
        class ListenFor(val command: CroneCommand, val response: CroneCommand) : Action() {
            override fun toString(): String {
                return "ListenFor($command, $response)"

            }
        }

        /**
         * Holds null when it comes from Timeout or NotSent. Otherwise it is matched against the
         * state by identity.
         */
        class Ready(val command: CroneCommand?) : Action() {
            override fun toString(): String {
                return "Ready($command)"

            }
        }

        object Disconnect : Action() {
            override fun toString(): String {
                return "Disconnect"

            }
        }

        object Disconnected : Action() {
            override fun toString(): String {
                return "Disconnected"

            }
        }

        object NotPaired : Action() {
            override fun toString(): String {
                return "NotPaired"
            }
        }
    }

    override val state: com.torlatro.sdk.commons.state.State<State>
        get() = _state
    private val eventsGuard = Object()
    private val logger = Log.datecsReaderTouchV1Transport
    /**
     * Starts Disconnected. mutate sees every transition, given the old and the new state.
     */
    private val _state = MutableState.create<State>(State.Disconnected, ::mutate)

    /**
     * A Connect during a pending disconnect clears the flag. Because the flag changed, mutate
     * accepts the transition and starts no second reader thread.
     */
    private fun State.reduce(event: Action.Connect): State = when (this) {
        is State.Disconnected -> State.Connecting(false)
        is State.Connecting -> if (needToDisconnect) State.Connecting(false) else this
        else -> this
    }

    /**
     * A Disconnect that arrived while connecting sends the new socket to DroppingConnection.
     * mutate turns that into a Disconnect, which closes the socket.
     */
    private fun State.reduce(event: Action.Connected): State = when (this) {
        is State.Connecting -> if (!needToDisconnect) State.Ready(event.socket) else State.DroppingConnection(event.socket)
        else -> this
    }

    /**
     * A new request is accepted only from Ready, or from Received holding an unsolicited event
     * with no pending command. Requests during disconnection are dropped, and any other state
     * throws.
     */
    private fun State.reduce(event: Action.Request): State = when (this) {
        is State.Ready -> State.Sent(socket, event.command, event.waitForResponse, event.timeout)
        is State.Received -> if (command != null || !response.isEvent) throw UnexpectedActionForState(this, event) else State.Sent(socket, event.command, event.waitForResponse, event.timeout)
        is State.Disconnecting, State.Disconnected -> this
        else -> throw UnexpectedActionForState(this, event)
    }

    // Non-event responses whose sequence doesn't match the pending command are ignored
    private fun State.reduce(event: Action.Response): State {
        return when (this) {
            is State.Disconnecting -> this
            is State.DroppingConnection -> this
            !is TouchTransportStateWithConnection -> throw AssertionError("Received command in unappropriated state")
            else -> {
                logger.d("App <- Reader ${event.command}")
                when {
                    // Events always pass. A non-event reply passes only if its sequence equals
                    // that of the pending command.
                    this is State.Sent -> if (event.command.isEvent || event.command.sequence == command.sequence) {
                        State.Received(socket, command, event.command)
                    } else {
                        this
                    }

                    this is State.Received -> when {
                        event.command.isEvent -> when {
                            // The held response has already answered the command, so the new event
                            // is stored with no command. mutate then only posts Ready and leaves
                            // the timer alone.
                            command != null && command.sequence == response.sequence -> State.Received(socket, null, event.command)
                            else -> State.Received(socket, command, event.command)
                        }

                        // A late non-event reply with the command's sequence replaces the held
                        // response.
                        command != null && command.sequence == event.command.sequence -> State.Received(socket, command, event.command)
                        else -> this
                    }

                    this is State.NotSent -> when {
                        event.command.isEvent -> State.Received(socket, null, event.command)
                        // A reply to a command whose write failed moves the state to
                        // Disconnecting, which closes the socket.
                        command.sequence == event.command.sequence -> State.Disconnecting
                        else -> this
                    }

                    // Unsolicited events seen while Ready or after a Timeout start a Received with
                    // no command.
                    event.command.isEvent -> when (this) {
                        is State.Ready -> State.Received(socket, null, event.command)
                        is State.Timeout -> State.Received(socket, null, event.command)
                        else -> throw UnexpectedActionForState(this, event)
                    }

                    else -> this
                }
            }
        }
    }

    /**
     * Identity checks make a Ready posted for an older command or response a no-op.
     */
    private fun State.reduce(event: Action.Ready): State {
        return when (this) {
            is State.Timeout -> State.Ready(socket)
            is State.NotSent -> State.Ready(socket)
            is State.Received -> if (event.command === response) {
                State.Ready(socket)
            } else {
                this
            }

            is State.Sent -> if (event.command === command) {
                // For a waiting send, mutate never posts Ready, so reaching this branch counts as
                // an error.
                if (waitForResponse) throw UnexpectedActionForState(this, event) else State.Ready(socket)
            } else {
                this
            }

            is State.Ready -> this
            is State.Disconnecting, is State.Disconnected -> this
            is State.Invalid -> this
            else -> throw UnexpectedActionForState(this, event)
        }
    }

    private fun State.reduce(event: Action.ListenFor): State {
        return when (this) {
            is State.Received -> if (response === event.response) {
                // Applies only when the response is still the one that mutate saw as unmatched.
                State.Sent(socket, event.command, true, 0L)
            } else {
                this
            }

            is State.Disconnecting, is State.Disconnected -> this
            is State.Invalid -> this
            else -> throw UnexpectedActionForState(this, event)
        }
    }

    private fun State.reduce(event: Action.RequestFail): State {
        return when (this) {
            is State.Sent -> State.NotSent(socket, command)
            is State.Disconnected, is State.Disconnecting -> this
            is State.Invalid -> this
            else -> throw UnexpectedActionForState(this, event)
        }
    }

    private fun State.reduce(event: Action.Timeout): State {
        return when {
            // A timer that fires after the state has moved on, or for another command instance,
            // changes nothing.
            this is State.Sent && command === event.command -> State.Timeout(socket, command)
            else -> this
        }
    }

    private fun State.reduce(event: Action.Disconnected): State {
        return when {
            this is State.Disconnected -> this
            else -> State.Disconnected
        }
    }

    private fun State.reduce(event: Action.Disconnect): State {
        return when {
            // While connecting, only the flag is set so the reader thread can finish its open. Any
            // other connected state moves to Disconnecting, and mutate closes the socket.
            this is State.Disconnecting || this == State.Disconnected -> this
            this is State.Connecting -> State.Connecting(true)
            else -> State.Disconnecting
        }
    }

    private fun State.reduce(event: Action.NotPaired): State {
        return when {
            // Valid only during connecting. Anywhere else it throws.
            this is State.Connecting -> State.Invalid
            else -> throw UnexpectedActionForState(this, event)
        }
    }

    internal fun State.reduce(event: Action): State = when (event) {
        is Action.Connect -> reduce(event)
        is Action.Connected -> reduce(event)
        is Action.Request -> reduce(event)
        is Action.Response -> reduce(event)
        is Action.ListenFor -> reduce(event)
        is Action.Ready -> reduce(event)
        is Action.RequestFail -> reduce(event)
        is Action.Timeout -> reduce(event)
        is Action.Disconnect -> reduce(event)
        is Action.Disconnected -> reduce(event)
        is Action.NotPaired -> reduce(event)
    }

    /**
     * Runs on the worker thread. openPinpad waits up to 30 seconds, and a null result skips
     * straight to posting Disconnected.
     */
    private fun doReadData() {
        logger.d("Starting reader thread")
        when (val socket = manager.openPinpad(30, TimeUnit.SECONDS)) {
            null -> logger.d("Could not open pinpad")
            else -> {
                // Connected is applied synchronously, not posted, so the outcome is known before
                // reading starts. On false, the socket is closed here and the thread returns
                // without posting Disconnected.
                if (!action(Action.Connected(socket))) {
                    try {
                        socket.close()
                    } catch (oops: IOException) {
                    }
                    return
                }
                try {
                    // The sequence ends when read returns null. Frames are posted in the
                    // order read, and an IOException also ends the loop.
                    generateSequence { socket.read() }
                        .map { Action.Response(it) }
                        .forEach(::post)
                } catch (oops: IOException) {
                    logger.e("Error reading data", oops)
                }
            }
        }

        // Posted once reading or opening ends. Every state except Disconnected moves to
        // Disconnected, and mutate closes a socket that is still held.
        post(Action.Disconnected)

        logger.d("Reader thread stopped")
    }

    /**
     * Runs once for each transition, receiving the old and new states.
     */
    private fun mutate(old: State, state: State) {
        when (state) {
            is State.Connecting -> when (old) {
                // Only the first entry into Connecting starts the reader. Staying in Connecting
                // with an unchanged flag is rejected.
                !is State.Connecting -> MonitoredThreads.thread("touchV1-${hashCode()}-worker") { doReadData() }.start()
                else -> if (old.needToDisconnect == state.needToDisconnect) throw AssertionError("The state transition is not allowed")
            }

            is State.Disconnecting, is State.Disconnected -> when {
                old is TouchTransportStateWithConnection -> try {
                    old.socket.close()
                } catch (e: IOException) {
                    logger.e("Can't close connection", e)
                }
            }

            is State.Sent -> when {
                // Writes only when coming from Ready, or from Received with no command. The Sent
                // that ListenFor produces from a Received holding a command therefore does not
                // write again.
                old is State.Ready || (old is State.Received && old.command == null) -> try {
                    logger.d("App -> Reader ${state.command}")
                    state.command.write(state.socket)
                    when {
                        !state.waitForResponse -> post(Action.Ready(state.command))
                        // The timer is keyed by this name, and a matching response cancels it by
                        // the same name.
                        state.timeout > 0 -> loop.schedule("TouchReaderV1TransportConnectionTimeout", state.timeout, TimeUnit.SECONDS) { post(Action.Timeout(state.command)) }
                        else -> Unit
                    }
                } catch (e: IOException) {
                    logger.e("Error sending data", e)
                    post(Action.RequestFail)
                }
            }

            is State.Received -> when {
                // An unsolicited event goes back to Ready once its Ready action is reduced.
                state.command == null -> post(Action.Ready(state.response))
                state.command.sequence == state.response.sequence -> {
                    loop.cancel("TouchReaderV1TransportConnectionTimeout")
                    post(Action.Ready(state.response))
                }

                else -> post(Action.ListenFor(state.command, state.response))
            }

            is State.DroppingConnection -> post(Action.Disconnect)
            is State.Timeout, is State.NotSent -> post(Action.Ready(null))

            else -> if (old is TouchTransportStateWithConnection && state !is TouchTransportStateWithConnection) throw AssertionError("Leaked connection. $old -> $state")
        }
    }

    /**
     * Reduces and publishes under eventsGuard, the same lock post holds while enqueueing.
     */
    private fun action(event: Action) = synchronized(eventsGuard) {
        _state.update { current ->
            when (val update = current.reduce(event)) {
                else -> update.also { new ->
                    logger.d("State: $current -> $new Action: $event")
                }
            }
        }
    }

    /**
     * The action is reduced later on the loop, so callers never reduce on their own thread.
     */
    private fun post(event: Action) = synchronized(eventsGuard) {
        loop.post { action(event) }
    }

    /**
     * Maps each public command to its Action and queues it. Connect, Send and Disconnect all
     * follow this same path.
     */
    override fun command(command: Command) {
        logger.d("Command: $command")

        val event = when (command) {
            is Command.Connect -> Action.Connect
            is Command.Send -> Action.Request(command.command, command.hasResponse, command.timeout)
            is Command.Disconnect -> Action.Disconnect
        }

        post(event)
    }
}
