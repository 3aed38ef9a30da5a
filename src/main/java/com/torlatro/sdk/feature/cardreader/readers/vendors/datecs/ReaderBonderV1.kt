/*
 * Pairs a Datecs card reader as a state machine that runs Initial, Bonding, Connecting,
 * FetchingInfo and then Done. Public actions are posted onto the events loop and reduced by
 * per-state Reduce functions. The mutate function then runs side effects once, on entry into each
 * state: it bonds on a monitored thread, makes a DatecsReaderV1 and sends it Connect, sends
 * GetInfo, and finally saves the reader to the manager. Results come back as actions, from the
 * bonding thread and from readerStateObserver. The public state shows the internal state in a
 * simpler form.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BondResult
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1.State.Bonding
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1.State.Connecting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1.State.Done
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1.State.Failed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1.State.FetchingInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1.State.Initial
import java.util.concurrent.TimeUnit

/**
 * The events loop, the thread factory and the initial state are passed in, so a caller can start
 * the machine in any state.
 */
internal class ReaderBonderV1(
    private val bluetooth: Bluetooth,
    private val manager: ReadersManager,
    private val eventsLoop: EventsLoop,
    initialState: State,
    private val monitoredThreads: MonitoredThreads
) : ReaderBonder {

    sealed class State {
        class Initial(val peripheral: Peripheral, val name: String) : State() {
            override fun toString(): String = "Initial(${peripheral.address})"
        }

        class Bonding(val peripheral: Peripheral, val name: String) : State() {
            override fun toString(): String = "Bonding(${peripheral.address})"
        }

        /**
         * The tag is the peripheral address, set when leaving Bonding.
         */
        class Connecting(val tag: String, override val reader: DatecsReader) : State(), StateWithReader {
            override fun toString(): String = "Connecting($tag)"
        }

        class FetchingInfo(val tag: String, override val reader: DatecsReader) : State(), StateWithReader {
            override fun toString(): String = "FetchingInfo($tag)"
        }

        /**
         * Here the reader is typed as Reader, not as StateWithReader, so entering Done removes the
         * reader observer.
         */
        class Done(val tag: String, val reader: Reader, val info: CardReaderInfo) : State() {
            override fun toString(): String = "Done($tag)"
        }

        class Failed(val error: ReaderBonder.Error) : State() {
            override fun toString(): String = "Failed($error)"
        }
    }

    sealed class Action {
        class ReaderBonderAction(val action: ReaderBonder.Action) : Action() {
            override fun toString(): String = "ReaderAction[$action]"
        }

        class BondingResult(val result: BondResult) : Action() {
            override fun toString(): String = "BondingResult[$result]"
        }

        object Connected : Action() {
            override fun toString(): String = "Connected"
        }

        object ConnectionFailed : Action() {
            override fun toString(): String = "ConnectionFailed"
        }

        class ReaderInfo(val info: CardReaderInfo) : Action() {
            override fun toString(): String = "ReaderInfo[${info.name}]"
        }
    }

    /**
     * This starts as Initial whatever initialState is, and changes only when mutate runs.
     */
    override val state = MutableState.create<ReaderBonder.State>(ReaderBonder.State.Initial)

    /**
     * This turns reader states into actions. Unknown gives Connected, NotConfigured gives the
     * reader info, and Disconnected or Invalid gives ConnectionFailed. All other states are
     * ignored.
     */
    private val readerStateObserver = object : StateObserver<ReaderState> {
        override fun onNext(state: ReaderState) {
            if (state is DatecsReader.State.Unknown) {
                action(Action.Connected)
            } else if (state is DatecsReader.State.NotConfigured) {
                action(Action.ReaderInfo(state.info))
            } else if (state is DatecsReader.State.Disconnected || state is DatecsReader.State.Invalid) {
                action(Action.ConnectionFailed)
            }
        }
    }

    /**
     * mutate is given here as the transition handler, so every state change runs its side effects.
     */
    private val _state = MutableState.create(initialState, ::mutate)

    /**
     * Every BondResult other than Failed moves on to Connecting.
     */
    private fun Bonding.Reduce(action: Action): State = when (action) {
        is Action.BondingResult -> {
            when (action.result) {
                BondResult.Failed -> {
                    Failed(ReaderBonder.Error.Failed)
                }

                else -> {
                    // Each successful bond makes a new DatecsReaderV1. The tag is the address, so
                    // Done saves the reader under its address.
                    Connecting(peripheral.address, DatecsReaderV1(peripheral, name))
                }
            }
        }

        is Action.ReaderBonderAction -> {
            when (action.action) {
                is ReaderBonder.Action.Stop -> {
                    Failed(ReaderBonder.Error.Cancelled)
                }

                else -> throw UnexpectedActionForState(this, action)
            }
        }

        else -> throw UnexpectedActionForState(this, action)
    }

    /**
     * A second Connected here is accepted, but one that arrives in FetchingInfo throws.
     */
    private fun Connecting.Reduce(action: Action): State = when (action) {
        is Action.Connected -> {
            FetchingInfo(tag, reader)
        }

        is Action.ConnectionFailed -> {
            Failed(ReaderBonder.Error.TransportError)
        }

        is Action.ReaderBonderAction -> {
            when (action.action) {
                is ReaderBonder.Action.Stop -> {
                    ReaderBonderV1.State.Failed(ReaderBonder.Error.Cancelled)
                }

                else -> throw UnexpectedActionForState(this, action)
            }
        }

        else -> throw UnexpectedActionForState(this, action)
    }

    /**
     * A reader that reports Unknown again while info is being fetched sends Connected, which falls
     * to the else branch and throws.
     */
    private fun FetchingInfo.Reduce(action: Action): State = when (action) {
        is Action.ConnectionFailed -> {
            Failed(ReaderBonder.Error.TransportError)
        }

        is Action.ReaderBonderAction -> {
            when (action.action) {
                is ReaderBonder.Action.Stop -> {
                    ReaderBonderV1.State.Failed(ReaderBonder.Error.Cancelled)
                }

                else -> throw UnexpectedActionForState(this, action)
            }
        }

        is Action.ReaderInfo -> {
            Done(tag, reader, action.info)
        }

        else -> throw UnexpectedActionForState(this, action)
    }

    /**
     * Done is terminal, so every later action, including Stop or a late reader event, leaves the
     * state unchanged.
     */
    private fun Done.Reduce(action: Action): State = this

    /**
     * Failed is terminal in the same way, so a bond result or reader event that arrives after a
     * Stop is ignored.
     */
    private fun Failed.Reduce(action: Action): State = this

    /**
     * Only Start and Stop are accepted before bonding begins. Any other action is an assertion
     * failure.
     */
    private fun Initial.Reduce(action: Action): State = when (action) {
        is Action.ReaderBonderAction -> {
            when (action.action) {
                is ReaderBonder.Action.Start -> {
                    Bonding(peripheral, name)
                }

                is ReaderBonder.Action.Stop -> {
                    Failed(ReaderBonder.Error.Cancelled)
                }

                else -> throw UnexpectedActionForState(this, action)
            }
        }

        else -> throw UnexpectedActionForState(this, action)
    }

    /**
     * The when is exhaustive over the sealed State, so a new state will not compile without its
     * own branch.
     */
    internal fun reduce(current: State, action: Action): State = when (current) {
        is Initial -> {
            current.Reduce(action)
        }

        is Bonding -> {
            current.Reduce(action)
        }

        is Connecting -> {
            current.Reduce(action)
        }

        is FetchingInfo -> {
            current.Reduce(action)
        }

        is Failed -> {
            current.Reduce(action)
        }

        is Done -> {
            current.Reduce(action)
        }
    }

    /**
     * Reduction runs inside _state.update. An UnexpectedActionForState thrown by a reducer escapes
     * from this call.
     */
    private fun action(action: Action) {
        _state.update {
            val newState = reduce(it, action)
            Log.DatecsV1Bonder.d("State: $it -> $newState. Action: $action")
            newState
        }
    }

    private fun post(action: Action) = eventsLoop.post { action(action) }

    /**
     * Public actions are always queued on the events loop and never reduced on the caller's
     * thread.
     */
    override fun action(action: ReaderBonder.Action) = post(Action.ReaderBonderAction(action))

    /**
     * This blocks the monitored thread for up to 15 seconds. It then reduces the result directly
     * on that thread, not through post.
     */
    private fun doBond(peripheral: Peripheral) {
        val result = bluetooth.bondWith(peripheral, 15, TimeUnit.SECONDS)
        action(Action.BondingResult(result))
    }

    /**
     * Bonding, Connecting and FetchingInfo all appear to callers as Connecting.
     */
    private fun State.toReaderBonderState(): ReaderBonder.State = when (this) {
        is Bonding -> {
            ReaderBonder.State.Connecting
        }

        is Connecting -> {
            ReaderBonder.State.Connecting
        }

        is Done -> {
            ReaderBonder.State.Done(tag, info)
        }

        is Failed -> {
            ReaderBonder.State.Failed(error)
        }

        is FetchingInfo -> {
            ReaderBonder.State.Connecting
        }

        is Initial -> {
            ReaderBonder.State.Initial
        }
    }

    /**
     * Each check fires only when the type changes, so staying in the same state type never
     * restarts bonding or resends a command. For example, Bonding to Connecting attaches the
     * observer and sends Connect, and nothing else.
     */
    internal fun mutate(current: State, newState: State) {
        if (current !is Bonding && newState is Bonding) {
            // The thread is named after the peripheral address, for example "reader-bonder-"
            // followed by the address.
            monitoredThreads.thread("reader-bonder-${newState.peripheral.address}") {
                doBond(newState.peripheral)
            }.start()
        }

        if (current !is Connecting && newState is Connecting) {
            newState.reader.run {
                // The observer is attached before Connect is sent, so the reader state changes
                // that the connection causes reach the reducer. Callbacks run on the events loop.
                state.addObserver(readerStateObserver, eventsLoop)
                command(ManagerReaderCommand.Connect)
            }
        }

        if (current !is FetchingInfo && newState is FetchingInfo) {
            newState.reader.command(ManagerReaderCommand.GetInfo)
        }

        // The reader is saved only on entry into Done, with the tag, the fetched info and the
        // reader that was connected.
        if (current !is Done && newState is Done) {
            manager.action(ReadersManager.Action.Save(newState.tag, newState.info, newState.reader))
        }

        // Going from Connecting to FetchingInfo keeps the observer. Leaving both for Done or
        // Failed detaches it, so no more reader events arrive.
        if (current is StateWithReader && newState !is StateWithReader) {
            current.reader.state.removeObserver(readerStateObserver)
        }

        // The public state is updated last, after every side effect of the transition has been
        // started.
        state.update { newState.toReaderBonderState() }
    }

    interface StateWithReader {
        val reader: DatecsReader
    }

    /**
     * This is an AssertionError, so a catch for Exception does not catch it.
     */
    class UnexpectedActionForState(current: State, action: Action) :
        AssertionError("Action $action is not supported in state $current")

    /**
     * This constructor starts in Initial and uses the shared readers events loop and
     * MonitoredThreads.
     */
    constructor(
        bluetooth: Bluetooth,
        peripheral: Peripheral,
        name: String,
        manager: ReadersManager,
    ) : this(
        bluetooth,
        manager,
        EventsLoop.readers,
        Initial(peripheral, name),
        MonitoredThreads
    )
}
