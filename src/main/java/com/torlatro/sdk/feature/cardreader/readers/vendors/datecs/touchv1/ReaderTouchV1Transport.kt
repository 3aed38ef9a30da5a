/*
 * Defines the touch reader transport: callers issue Connect, Send and Disconnect commands and
 * watch progress through a state holder. States that own an open PinpadSocket also implement
 * TouchTransportStateWithConnection, so code can reach the socket without matching each case.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

internal interface ReaderTouchV1Transport {

    /**
     * Fully qualified because the nested State class shadows the holder's name.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    fun command(command: Command)

    /**
     * Each state's toString returns only its name and leaves out the socket and command.
     */
    sealed class State {
        object Disconnected : State() {
            override fun toString() = "Disconnected"
        }

        class Connecting(val needToDisconnect: Boolean) : State() {
            override fun toString() = "Connecting"
        }

        class Ready(override val socket: PinpadSocket) : State(), TouchTransportStateWithConnection {
            override fun toString() = "Ready"
        }

        // Keeps the Send command's response flag and timeout alongside the command that was sent.
        class Sent(override val socket: PinpadSocket, val command: CroneCommand, val waitForResponse: Boolean, val timeout: Long) : State(), TouchTransportStateWithConnection {
            override fun toString() = "Sent"
        }

        class NotSent(override val socket: PinpadSocket, val command: CroneCommand) : State(), TouchTransportStateWithConnection {
            override fun toString() = "NotSent"
        }

        // command is nullable, so a response can be recorded without a matching sent command.
        class Received(override val socket: PinpadSocket, val command: CroneCommand?, val response: CroneCommand) : State(), TouchTransportStateWithConnection {
            override fun toString() = "Received"
        }

        class Timeout(override val socket: PinpadSocket, val command: CroneCommand) : State(), TouchTransportStateWithConnection {
            override fun toString() = "Timeout"
        }

        object Invalid : State() {
            override fun toString() = "Invalid"
        }

        object Disconnecting : State() {
            override fun toString() = "Disconnecting"
        }

        class DroppingConnection(override val socket: PinpadSocket) : State(), TouchTransportStateWithConnection {
            override fun toString() = "DroppingConnection"
        }
    }

    sealed class Command {
        object Connect : Command() {
            override fun toString() = "Connect"
        }

        /**
         * By default a Send expects a response and uses COMMAND_TIMEOUT_SEC (3) as its timeout.
         * Unlike the states, its toString includes all three fields.
         */
        class Send(
            val command: CroneCommand,
            val hasResponse: Boolean = true,
            val timeout: Long = COMMAND_TIMEOUT_SEC
        ) : Command() {
            override fun toString() = "Send ($command, $hasResponse, $timeout)"
        }

        object Disconnect : Command() {
            override fun toString() = "Disconnect"
        }
    }
}
