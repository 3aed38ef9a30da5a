/*
 * Runs a Bluetooth SPP card-reader transport as a state machine. Caller commands and worker-thread
 * events become Action values, and each one is folded into the current State by the reduce
 * overloads. mutate then carries out each transition's side effects: it starts the worker, writes
 * commands, schedules or cancels timeouts and closes streams, and these usually post further
 * actions back to the loop. The worker thread opens the SPP characteristic and reports Connected.
 * It then turns every parsed command from the stream into a Response until the stream ends, and
 * finally posts Disconnected. Every state update goes through action() while holding eventsGuard.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import android.annotation.SuppressLint
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.StreamableCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.WritableCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.classic.DeviceIsNotBondedException
import com.torlatro.sdk.feature.cardreader.readers.manager.transport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderV1Transport.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommandReaderV1
import java.io.IOException
import java.util.concurrent.TimeUnit

@SuppressLint("MissingPermission")
internal class ReaderV1TransportImpl(private val tag: String, private val loop: EventsLoop = EventsLoop.transport) : ReaderV1Transport {

    /**
     * Inputs to the reducer. Connect, Request and Disconnect come from command(). Connected,
     * NotPaired and Response come from the worker thread. The remaining actions are posted by
     * mutate or by the scheduled timeout.
     */
    sealed class Action {

        internal class Connect(val name: String, val peripheral: Peripheral) : Action() {

            override fun toString() = "Connect(${peripheral.address})"
        }

        internal class Connected(val reader: CroneCommandReaderV1, val writer: CharacteristicValueWriter) : Action() {

            override fun toString() = "Connected"
        }

        /**
         * When waitForResponse is false, mutate posts Ready right after the write instead of
         * scheduling a Timeout.
         */
        internal class Request(val command: CroneCommand, val waitForResponse: Boolean) : Action() {

            override fun toString() = "Request($command)"
        }


        internal class Response(val command: CroneCommand) : Action() {

            override fun toString() = "Response($command)"
        }

        internal class Timeout(val command: CroneCommand) : Action() {

            override fun toString() = "Timeout($command)"
        }

        internal object RequestFail : Action() {

            override fun toString() = "RequestFail"
        }

        /**
         * Posted when a Received state holds a response whose sequence differs from the pending
         * command. It puts the state back into Sent so the transport waits for the real reply,
         * without writing the command again.
         */
        internal class ListenFor(val command: CroneCommand, val response: CroneCommand) : Action() {

            override fun toString() = "ListenFor($command, $response)"
        }

        /**
         * The command is matched by identity against the Sent command or the Received response it
         * completes. Timeout and NotSent post it with null.
         */
        internal class Ready(val command: CroneCommand?) : Action() {

            override fun toString() = "Ready($command)"
        }

        internal object Disconnect : Action() {

            override fun toString() = "Disconnect"
        }

        internal object Disconnected : Action() {

            override fun toString() = "Disconnected"
        }

        internal object NotPaired : Action() {

            override fun toString() = "NotPaired"
        }
    }

    /**
     * Thrown by the reducers for action/state pairs that must not happen. It is an AssertionError,
     * so catch blocks for Exception do not absorb it.
     */
    class UnexpectedActionForState(state: State, input: Action) : AssertionError("Action ${input::class.java} is not supported in state ${state}")

    /**
     * Serializes reductions. action() is called directly from the worker thread as well as from
     * loop tasks.
     */
    private val eventsGuard = Object()

    private val logger = Log.datecsReaderV1Transport[tag]

    /**
     * The state starts as Disconnected, and mutate is passed as the hook that runs for each
     * transition.
     */
    private val _state = MutableState.create<State>(ReaderV1Transport.State.Disconnected, ::mutate)

    /**
     * Connect is honoured only from Disconnected. A second Connect while connecting or connected
     * is ignored, which is why mutate can treat Connecting -> Connecting as impossible.
     */
    private fun reduce(current: State, input: Action.Connect): State {
        return when (current) {
            is ReaderV1Transport.State.Disconnected -> ReaderV1Transport.State.Connecting(input.name, input.peripheral)
            else -> current
        }
    }

    private fun reduce(current: State, input: Action.Connected): State {
        return when (current) {
            is ReaderV1Transport.State.Connecting -> ReaderV1Transport.State.Ready(input.reader, input.writer)
            else -> current
        }
    }


    /**
     * A Request is accepted from Ready, or from Received when that state holds an event and has no
     * pending command. It is silently dropped while disconnecting or disconnected. Any other
     * state, such as Sent, Timeout, NotSent, Connecting or Invalid, throws, so callers must wait
     * for Ready before sending again.
     */
    private fun reduce(current: State, input: Action.Request): State {
        return when (current) {
            is ReaderV1Transport.State.Ready -> ReaderV1Transport.State.Sent(current.reader, current.writer, input.command, input.waitForResponse)
            is ReaderV1Transport.State.Received -> {
                // A new request is only allowed while an event without a pending command is being handled
                if (current.command != null || !current.response.isEvent)
                    throw UnexpectedActionForState(current, input)
                ReaderV1Transport.State.Sent(current.reader, current.writer, input.command, input.waitForResponse)
            }
            is ReaderV1Transport.State.Disconnected -> current
            is ReaderV1Transport.State.Disconnecting -> current
            else -> throw UnexpectedActionForState(current, input)
        }
    }

    /**
     * If the state has no connection, the response is dropped before it is logged.
     */
    private fun reduce(current: State, input: Action.Response): State {
        if (current !is TransportStateWithConnection) {
            return current
        }
        logger.d("App <- Reader ${input.command}")
        return when (current) {
            is ReaderV1Transport.State.Sent -> {
                // Suppose Sent holds command sequence 5. A non-event reply with sequence 4 leaves
                // the state as Sent. An event, or a reply with sequence 5, moves to Received,
                // keeping the command so mutate can tell them apart.
                if (!input.command.isEvent && input.command.sequence != current.command.sequence)
                    current
                else
                    ReaderV1Transport.State.Received(current.reader, current.writer, current.command, input.command)
            }
            is ReaderV1Transport.State.Received -> {
                val command = current.command
                // An event arriving while an earlier response is still being handled replaces that
                // response in the state.
                if (input.command.isEvent) {
                    // Drop the pending command once its response has already been handled
                    if (command != null && command.sequence == current.response.sequence)
                        ReaderV1Transport.State.Received(current.reader, current.writer, null, input.command)
                    else
                        ReaderV1Transport.State.Received(current.reader, current.writer, command, input.command)
                } else if (command != null && command.sequence == input.command.sequence) {
                    ReaderV1Transport.State.Received(current.reader, current.writer, command, input.command)
                } else {
                    current
                }
            }
            is ReaderV1Transport.State.NotSent -> {
                when {
                    input.command.isEvent -> ReaderV1Transport.State.Received(current.reader, current.writer, null, input.command)
                    // A reply matching a command whose write failed tears the connection down
                    // instead of being delivered.
                    current.command.sequence == input.command.sequence -> ReaderV1Transport.State.Disconnecting
                    else -> current
                }
            }
            else -> {
                when {
                    // Replies that arrive with no pending command are dropped; only events are
                    // taken, from Ready or from a Timeout whose Ready is still queued.
                    !input.command.isEvent -> current
                    current is ReaderV1Transport.State.Ready || current is ReaderV1Transport.State.Timeout -> ReaderV1Transport.State.Received(current.reader, current.writer, null, input.command)
                    else -> throw UnexpectedActionForState(current, input)
                }
            }
        }
    }

    /**
     * The identity check makes a ListenFor apply only while Received still holds the exact
     * response that produced it. If a newer response has replaced it, the stale ListenFor is
     * ignored.
     */
    private fun reduce(current: State, input: Action.ListenFor): State {
        return when (current) {
            is ReaderV1Transport.State.Received -> {
                if (current.response === input.response)
                    ReaderV1Transport.State.Sent(current.reader, current.writer, input.command, true)
                else
                    current
            }
            is ReaderV1Transport.State.Disconnecting -> current
            is ReaderV1Transport.State.Disconnected -> current
            is ReaderV1Transport.State.Invalid -> current
            else -> throw UnexpectedActionForState(current, input)
        }
    }

    /**
     * Ready ends the current exchange only when its command is the same instance as the one the
     * state is handling. Late Ready actions from earlier exchanges therefore fall through
     * unchanged.
     */
    private fun reduce(current: State, input: Action.Ready): State {
        return when (current) {
            is ReaderV1Transport.State.Timeout -> ReaderV1Transport.State.Ready(current.reader, current.writer)
            is ReaderV1Transport.State.NotSent -> ReaderV1Transport.State.Ready(current.reader, current.writer)
            is ReaderV1Transport.State.Received -> {
                if (input.command === current.response)
                    ReaderV1Transport.State.Ready(current.reader, current.writer)
                else
                    current
            }
            is ReaderV1Transport.State.Sent -> {
                if (input.command === current.command) {
                    // A command that expects a reply must finish through Received. A direct Ready
                    // for it therefore breaks the protocol and throws.
                    if (current.waitForResponse) throw UnexpectedActionForState(current, input)
                    ReaderV1Transport.State.Ready(current.reader, current.writer)
                } else {
                    current
                }
            }
            is ReaderV1Transport.State.Ready -> current
            is ReaderV1Transport.State.Disconnecting -> current
            is ReaderV1Transport.State.Disconnected -> current
            is ReaderV1Transport.State.Invalid -> current
            else -> throw UnexpectedActionForState(current, input)
        }
    }

    /**
     * A write failure is valid only while in Sent. It moves to NotSent, whose mutate branch then
     * posts Ready(null).
     */
    private fun reduce(current: State, input: Action.RequestFail): State {
        return when (current) {
            is ReaderV1Transport.State.Sent -> ReaderV1Transport.State.NotSent(current.reader, current.writer, current.command)
            is ReaderV1Transport.State.Disconnected -> current
            is ReaderV1Transport.State.Disconnecting -> current
            is ReaderV1Transport.State.Invalid -> current
            else -> throw UnexpectedActionForState(current, input)
        }
    }

    /**
     * The timeout applies only if Sent still holds the same command instance. A timeout that fires
     * after a reply, or after a later request, is ignored.
     */
    private fun reduce(current: State, input: Action.Timeout): State {
        return when {
            current is ReaderV1Transport.State.Sent && current.command === input.command ->
                ReaderV1Transport.State.Timeout(current.reader, current.writer, current.command)
            else -> current
        }
    }

    /**
     * Disconnected wins from any state, and it is what finally lets mutate close the streams of
     * the previous connected state.
     */
    private fun reduce(current: State, input: Action.Disconnected): State {
        return ReaderV1Transport.State.Disconnected
    }

    /**
     * Disconnecting and Disconnected are terminal for Disconnect, so a repeated Disconnect does
     * not close the streams twice.
     */
    private fun reduce(current: State, input: Action.Disconnect): State {
        return when (current) {
            is ReaderV1Transport.State.Disconnecting,
            ReaderV1Transport.State.Disconnected -> current
            else -> ReaderV1Transport.State.Disconnecting
        }
    }


    /**
     * The bond failure matters only during Connecting. The Disconnected posted at the end of
     * doReadData later moves Invalid back to Disconnected.
     */
    private fun reduce(current: State, input: Action.NotPaired): State {
        return when (current) {
            is ReaderV1Transport.State.Connecting -> ReaderV1Transport.State.Invalid
            else -> current
        }
    }

    /**
     * The when is exhaustive over the sealed Action class, so adding an Action subtype requires
     * adding a branch here.
     */
    internal fun reduce(current: State, input: Action): State {
        return when (input) {
            is Action.Connect -> reduce(current, input)
            is Action.Connected -> reduce(current, input)
            is Action.Request -> reduce(current, input)
            is Action.Response -> reduce(current, input)
            is Action.ListenFor -> reduce(current, input)
            is Action.Ready -> reduce(current, input)
            is Action.RequestFail -> reduce(current, input)
            is Action.Timeout -> reduce(current, input)
            is Action.Disconnect -> reduce(current, input)
            is Action.Disconnected -> reduce(current, input)
            is Action.NotPaired -> reduce(current, input)
        }
    }

    /**
     * Runs on the worker thread that mutate starts when entering Connecting, and blocks reading
     * until the stream ends or fails.
     */
    private fun doReadData(peripheral: Peripheral) {
        logger.d("Starting reader thread")

        var reader: CroneCommandReaderV1? = null
        var writer: CharacteristicValueWriter? = null
        try {
            // Both the service and its characteristic must have SPP_UUID, and the characteristic
            // must be streamable. Otherwise reader and writer stay null and the method falls
            // through to posting Disconnected.
            peripheral.services.firstOrNull { it.uuid == SPP_UUID }?.characteristics?.firstOrNull { it.uuid == SPP_UUID }?.let {
                if (it is StreamableCharacteristic) {
                    writer = (it as WritableCharacteristic).newWriter()
                    reader = CroneCommandReaderV1(it.newReader())
                }
            }
        } catch (e: DeviceIsNotBondedException) {
            action(Action.NotPaired)
        } catch (e: SecurityException) {
            logger.e("BLUETOOTH_CONNECT permission is denied", e)
            // The writer is opened first, so if opening the reader fails the already-open writer
            // is closed here.
            writer?.close()
            writer = null
        } catch (e: IOException) {
            logger.e("Can't open SPP characteristic", e)
            writer?.close()
            writer = null
        }

        // Copies to vals so the null checks below smart-cast.
        val sppWriter = writer
        val sppReader = reader
        if (sppWriter != null) {
            logger.d("Connection to SPP is established")
            if (sppReader != null) {
                // Connected is applied synchronously rather than posted, so its result can be
                // checked. A false result is taken to mean the state did not accept the
                // connection, for example because a Disconnect already moved Connecting to
                // Disconnecting. In that case the streams are closed here.
                if (!action(Action.Connected(sppReader, sppWriter))) {
                    logger.d("Reader is in wrong state. Closing SPP")
                    sppReader.close()
                    sppWriter.close()
                    post(Action.Disconnected)
                    return
                }

                try {
                    // generateSequence stops at the first null from nextOrNull. Each command is
                    // posted rather than reduced inline, so reading does not wait for reduction.
                    val responses = generateSequence { sppReader.nextOrNull() }
                        .map { command: CroneCommand -> Action.Response(command) }
                    for (response in responses) {
                        post(response)
                    }
                } catch (e: IOException) {
                    logger.e("Error reading data", e)
                }
            }
        }

        // Reached on every exit path except the early return above, so the state always returns to
        // Disconnected after the worker stops.
        post(Action.Disconnected)
        logger.d("Reader thread stopped")
    }

    // Side effects of a state transition
    private fun mutate(old: State, state: State) {
        // Side effects are chosen by the new state, with the old state used to tell apart
        // transitions into the same kind of state.
        when (state) {
            is ReaderV1Transport.State.Connecting -> {
                // Each accepted Connect starts exactly one monitored worker thread. Its name
                // combines the reader name with this object's hash code.
                when (old) {
                    is ReaderV1Transport.State.Connecting -> throw AssertionError("The state transition is not allowed")
                    else -> MonitoredThreads.thread(state.name + "-" + hashCode() + "-worker") { doReadData(state.peripheral) }.start()
                }
            }
            is ReaderV1Transport.State.Sent -> {
                // Only a move from Ready, or from Received with no pending command, writes the
                // command; entering Sent from Received for a ListenFor does not write.
                when {
                    old is ReaderV1Transport.State.Ready || (old is ReaderV1Transport.State.Received && old.command == null) -> {
                        logger.d("App -> Reader ${state.command}")
                        // Suppose a command sent with waitForResponse true. A Timeout is scheduled
                        // 3 seconds later under tag. If no matching reply cancels it first, the
                        // state moves Sent -> Timeout -> Ready.
                        try {
                            state.command.write(state.writer)

                            when (state.waitForResponse) {
                                true -> loop.schedule(tag, 3, TimeUnit.SECONDS) { post(ReaderV1TransportImpl.Action.Timeout(state.command)) }
                                false -> post(ReaderV1TransportImpl.Action.Ready(state.command))
                            }
                        } catch (e: IOException) {
                            logger.e("Error sending data", e)
                            // A failed write moves Sent to NotSent, and the Ready(null) that
                            // follows returns to Ready.
                            post(ReaderV1TransportImpl.Action.RequestFail)
                        }
                    }
                }
            }
            is ReaderV1Transport.State.Received -> {
                // Suppose the pending command has sequence 7. A response with sequence 7 cancels
                // the timeout and finishes with Ready. An event with sequence 3 leads to
                // ListenFor, which resumes waiting for 7. With no pending command, the response
                // simply finishes.
                when {
                    state.command == null -> post(ReaderV1TransportImpl.Action.Ready(state.response))
                    state.command.sequence == state.response.sequence -> {
                        loop.cancel(tag)
                        post(ReaderV1TransportImpl.Action.Ready(state.response))
                    }
                    else -> post(ReaderV1TransportImpl.Action.ListenFor(state.command, state.response))
                }
            }
            is ReaderV1Transport.State.Disconnecting,
            is ReaderV1Transport.State.Disconnected -> {
                // Closes the reader and writer of the connection being left. Moving from
                // Disconnecting to Disconnected has no connection in the old state, so nothing is
                // closed twice.
                when (old) {
                    is TransportStateWithConnection -> {
                        old.reader.close()
                        old.writer.close()
                    }

                }
            }
            is ReaderV1Transport.State.Timeout,
            is ReaderV1Transport.State.NotSent -> {
                // Both failure outcomes return the transport to Ready, so a new Request can be
                // sent.
                post(ReaderV1TransportImpl.Action.Ready(null))
            }
            else -> {
                when {
                    // Any other new state must not drop a connection. Leaving a connected state
                    // for anything but Disconnecting or Disconnected is treated as a leak and
                    // throws.
                    old is TransportStateWithConnection && state !is TransportStateWithConnection -> throw AssertionError("Leaked connection. $old -> $state")
                }
            }


        }
    }

    /**
     * Only enqueues the action. The reduction runs later on the loop thread, in posting order.
     */
    private fun post(it: Action) {
        synchronized(eventsGuard) {
            loop.post {
                action(it)
            }
        }
    }

    /**
     * Reduces and updates the state atomically under eventsGuard, and returns whatever update
     * reports.
     */
    private fun action(action: Action): Boolean {
        synchronized(eventsGuard) {
            return _state.update {
                val newState = reduce(it, action)
                logger.d("State: $it -> $newState Action: $action")
                newState
            }
        }
    }

    /**
     * The public entry point. Each command is mapped to an Action and posted, so reductions never
     * run on the caller's thread.
     */
    override fun command(command: ReaderV1Transport.Command) {
        logger.d("Command: ${command::class.java.simpleName}")
        post(when (command) {
            is ReaderV1Transport.Command.Connect -> Action.Connect(command.name, command.peripheral)
            is ReaderV1Transport.Command.Send -> Action.Request(command.command, command.hasResponse)
            is ReaderV1Transport.Command.Disconnect -> Action.Disconnect
        })
    }

    /**
     * Exposes the state to callers through the read-only State type.
     */
    override val state: com.torlatro.sdk.commons.state.State<ReaderV1Transport.State>
        get() = _state
}
