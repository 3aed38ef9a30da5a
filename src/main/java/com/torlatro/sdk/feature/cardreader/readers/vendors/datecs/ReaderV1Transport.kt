/*
 * Defines the contract for the V1 reader link: callers push Command values through command() and
 * follow the outcome in state. States that carry an open connection implement
 * TransportStateWithConnection, so a caller can reach the reader and writer without knowing which
 * of Ready, Sent, Received, NotSent or Timeout it holds. Disconnected, Connecting, Disconnecting
 * and Invalid carry none.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommandReaderV1
import java.util.UUID

/**
 * The serial port profile a V1 reader talks over: its service and its one characteristic.
 */
internal val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/**
 * Made on first use; the extension property below always returns this same instance.
 */
private val datecsReaderV1TransportLog by lazy { Log.get("DatecsReaderV1Transport") }
internal val Log.Companion.datecsReaderV1Transport: Log get() = datecsReaderV1TransportLog

/**
 * The link to a V1 reader: one command in flight at a time, matched with its reply by sequence;
 * events come in between.
 */
internal interface ReaderV1Transport {
    sealed class Command {
        class Connect(val name: String, val peripheral: Peripheral) : Command()
        /**
         * hasResponse defaults to true, so a Send that omits it expects a reply.
         */
        class Send(val command: CroneCommand, val hasResponse: Boolean = true) : Command()
        object Disconnect : Command()
    }

    /**
     * An open abstract class rather than a sealed one, so a when over it needs an else branch.
     * Each toString gives a short name, plus the command or response for the states that carry
     * one.
     */
    abstract class State {
        object Disconnected : State() {
            override fun toString() = "Disconnected"
        }

        class Connecting(val name: String, val peripheral: Peripheral) : State() {
            override fun toString() = "Connecting"
        }

        class Ready(override val reader: CroneCommandReaderV1, override val writer: CharacteristicValueWriter) :
            State(), TransportStateWithConnection {
            override fun toString() = "Ready"
        }

        /**
         * waitForResponse tells whether a reply is to follow this request.
         */
        class Sent(
            override val reader: CroneCommandReaderV1,
            override val writer: CharacteristicValueWriter,
            val command: CroneCommand,
            val waitForResponse: Boolean
        ) : State(), TransportStateWithConnection {
            override fun toString() = "Sent($command)"
        }

        /**
         * [command] is the request still waiting for its reply, if any; [response] is what came in.
         */
        class Received(
            override val reader: CroneCommandReaderV1,
            override val writer: CharacteristicValueWriter,
            val command: CroneCommand?,
            val response: CroneCommand
        ) : State(), TransportStateWithConnection {
            override fun toString() = "Received($response)"
        }

        class NotSent(override val reader: CroneCommandReaderV1, override val writer: CharacteristicValueWriter, val command: CroneCommand) :
            State(), TransportStateWithConnection {
            override fun toString() = "NotSent($command)"
        }

        class Timeout(override val reader: CroneCommandReaderV1, override val writer: CharacteristicValueWriter, val command: CroneCommand) :
            State(), TransportStateWithConnection {
            override fun toString() = "Timeout($command)"
        }

        object Disconnecting : State() {
            override fun toString() = "Disconnecting"
        }

        /**
         * The reader is not bonded with the phone.
         */
        object Invalid : State() {
            override fun toString() = "Invalid"
        }
    }

    /**
     * The observable current state, and the only place to follow a command's outcome.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    /**
     * Has no return value; results show only through state.
     */
    fun command(command: Command)
}

/**
 * A transport state that holds the open streams of the connection.
 */
internal interface TransportStateWithConnection {
    val reader: CroneCommandReaderV1
    val writer: CharacteristicValueWriter
}
