/*
 * Drives a Datecs touch reader as a state machine over a pinpad transport. Every change goes
 * through action, which updates the shared MutableState with a reducer, and mutate then performs
 * the side effects for the new state: subscribing to transport state, sending connect or
 * disconnect commands, or unsubscribing. Connect moves the reader to AttachedToTransport, a
 * transport Disconnected report turns that into Connecting, and Ready turns Connecting into
 * Unknown. A device-info reply received while Unknown then yields NotConfigured or Invalid.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.SequenceNumberImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo

const val FILE_UPLOAD_TIMEOUT_SEC = 10L

/**
 * This logger is created once, on first access, and shared by every instance.
 */
val Log.Companion.DatecsReaderTouchV1 by lazy { Log.get("DatecsReaderTouchV1") }

/**
 * The on-device touch reader: connects to the pinpad through [transport], asks it what it is and
 * reports itself NotConfigured with that info, like the other Datecs readers. Its accessibility
 * modes are the pinpad's.
 */
internal class DatecsReaderTouchV1(
    private val name: String,
    private val modes: () -> List<AccessibilityModeType>,
    configs: (AccessibilityModeType) -> List<AccessibilityModeConfig>,
    private val loop: EventsLoop,
    private val transport: ReaderTouchV1Transport,
) : DatecsReader, ReaderWithAccessibilitySupport {

    private val logger = Log.DatecsReaderTouchV1
    private val sequence = SequenceNumberImpl()
    /**
     * The reader starts in Initial; mutate receives the old and new states and is where all
     * transport side effects live.
     */
    private val _state: MutableState<ReaderState> = MutableState.create(DatecsReader.State.Initial, ::mutate)

    override val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state

    /**
     * The observer runs on loop, as passed to addObserver, and feeds each transport state through
     * action. Transport events and commands therefore share one update path.
     */
    private val transportObserver = StateObserver<ReaderTouchV1Transport.State> { value ->
        logger.d("New transport state: $value")
        action { current -> reduce(current, value) }
    }

    override fun modes(): List<AccessibilityModeType> = modes.invoke()

    /**
     * Returns whether the command was taken up: for Connect and Disconnect this is the result of
     * _state.update, for GetInfo it is whether the reader was Unknown, and for any other command
     * it is false.
     */
    override fun command(command: ReaderCommand): Boolean {
        logger.d("Command: " + command::class.java.simpleName)
        return when (command) {
            is ManagerReaderCommand.Connect -> action {
                // Any state other than Initial or Disconnected is returned unchanged.
                if (it is ReaderState.Initial || it is ReaderState.Disconnected) State.AttachedToTransport else it
            }
            is ManagerReaderCommand.Disconnect -> action {
                // Disconnecting is entered from every other state, including Initial.
                if (it is ReaderState.Disconnected || it is ReaderState.Disconnecting) it else State.Disconnecting
            }
            // Only in Unknown does the reader ask the pinpad what it is.
            is ManagerReaderCommand.GetInfo -> (_state.value is ReaderState.Unknown).also {
                // The sequence number advances only when a request is actually sent.
                if (it) transport.command(ReaderTouchV1Transport.Command.Send(command.toCroneCommand(sequence.nextValue())))
            }
            else -> false
        }
    }

    /**
     * Computes the next state from the current state and a transport event without side effects;
     * those are left to mutate.
     */
    private fun reduce(current: ReaderState, transportState: ReaderTouchV1Transport.State): ReaderState =
        when (transportState) {
            // The transport is still down when the observer is added: that is the moment to connect.
            is ReaderTouchV1Transport.State.Disconnected -> when (current) {
                // In Initial or Disconnected the state is kept. In any other state, such as
                // Unknown after a link drop, it becomes Disconnected, and mutate then removes the
                // observer.
                State.AttachedToTransport -> State.Connecting
                is ReaderState.Initial, is ReaderState.Disconnected -> current
                else -> State.Disconnected
            }
            is ReaderTouchV1Transport.State.Ready -> if (current is ReaderState.Connecting) State.Unknown else current
            is ReaderTouchV1Transport.State.Invalid -> State.Invalid
            is ReaderTouchV1Transport.State.Received -> when {
                // Replies are ignored unless the reader is Unknown and the command code equals
                // DEVICE_INFO.
                current is ReaderState.Unknown && transportState.response.command == DEVICE_INFO -> onDeviceInfo(transportState.response)
                else -> current
            }
            else -> current
        }

    /**
     * Accepts the info only when status is 0 and both serial and software are present; otherwise
     * the reader becomes Invalid. Missing capabilities fall back to a fixed default set.
     */
    private fun onDeviceInfo(response: CroneCommand): ReaderState {
        val info = response.toDeviceInfo()
        return if (response.status == 0 && info.serial != null && info.software != null)
            State.NotConfigured(
                CardReaderInfo(
                    ReaderModel.DatecsTouchV1,
                    name,
                    ReaderColor.Unknown,
                    info.serial,
                    info.capabilities ?: ReaderCapabilities(false, true, false, true, false),
                    info.software,
                    info.dukptKsnSize,
                )
            )
        else State.Invalid
    }

    /**
     * Logs every reducer result, even an unchanged one, and returns the Boolean from
     * _state.update.
     */
    private fun action(reduce: (ReaderState) -> ReaderState): Boolean = _state.update { current ->
        reduce(current).also { logger.d("State: $current -> $it") }
    }

    /**
     * Attaching subscribes the observer on loop, which starts the flow of transport events.
     * Disconnected and Invalid unsubscribe it, so reduce gets no more events until a Connect from
     * Disconnected attaches it again.
     */
    private fun mutate(old: ReaderState, state: ReaderState) {
        when (state) {
            State.AttachedToTransport -> transport.state.addObserver(transportObserver, loop)
            State.Connecting -> transport.command(ReaderTouchV1Transport.Command.Connect)
            State.Disconnecting -> transport.command(ReaderTouchV1Transport.Command.Disconnect)
            State.Disconnected, State.Invalid -> transport.state.removeObserver(transportObserver)
            else -> Unit
        }
    }

    private companion object {
        /**
         * This command code marks a device-info reply.
         */
        const val DEVICE_INFO = 257
    }
}
