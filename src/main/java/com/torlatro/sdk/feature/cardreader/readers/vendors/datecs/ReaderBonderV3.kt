/*
 * Pairs a card reader with this device by running a state machine. Public calls and reader state
 * changes both become Actions. reduce turns each Action into a new internal State, and mutate
 * sends the reader command that belongs to each state it enters. The commands run in this order:
 * Connect, StartPairing with the local public key, ShareConfirm, ShareNonce, DisplayCheckValue,
 * FinalizeBonding, SetupEncryption and GetInfo, and the result is then saved through the manager.
 * One secretGenerator carries the key exchange across these steps. Every change is mirrored into a
 * coarser public ReaderBonder.State.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage

/**
 * tag is used twice: the pairing secret is stored under it in keysStorage, and it is passed to the
 * manager's Save once bonding is done. readerFactory is called only when Start arrives in Initial.
 */
internal class ReaderBonderV3(
    private val manager: ReadersManager,
    private val keysStorage: EncryptionKeysStorage,
    private val eventsLoop: EventsLoop,
    private val tag: String,
    private val readerFactory: () -> Reader,
    initialState: State = State.Initial
) : ReaderBonder {

    /**
     * One generator serves the whole bonding. Its public key, confirm value, nonce, remote values
     * and derived secret are read at different states, so its calls happen in the order the states
     * run.
     */
    private val secretGenerator = keysStorage.secretGenerator()

    /**
     * mutate receives the old and the new internal state on each update. All side effects live
     * there, and reduce stays pure.
     */
    internal val stateInternal = MutableState.create(initialState, this::mutate)

    /**
     * This is the public view. It is updated only from the end of mutate, using
     * toReaderBonderState.
     */
    override val state = MutableState.create<ReaderBonder.State>(ReaderBonder.State.Initial)

    private val readerStateObserver = object : StateObserver<ReaderState> {
        override fun onNext(value: ReaderState) {
            // Reader states are translated into bonder Actions. The code shown to the user comes
            // from secretGenerator.confirmCode(), computed locally, and not from the reader's
            // state. FallingInSleep, Sleeping, Disconnecting and Disconnected all map to
            // ConnectionLost.
            when (value) {
                is DatecsReader.State.Unauthorized -> actionInternal(Action.Connected)
                is DatecsReader.State.PairingStarted -> actionInternal(Action.PairingStarted(value.key))
                is DatecsReader.State.ConfirmShared -> actionInternal(Action.ConfirmShared(value.confirm))
                is DatecsReader.State.NonceShared -> actionInternal(Action.NonceShared(value.nonce))
                is DatecsReader.State.DisplayingCheckValue -> actionInternal(Action.DisplayingCheckValue(secretGenerator.confirmCode()))
                is DatecsReader.State.CheckValueConfirmed -> actionInternal(Action.CheckValueConfirmed)
                is DatecsReader.State.CheckValueRejected -> actionInternal(Action.CheckValueRejected)
                is DatecsReader.State.CheckValueTimeout -> actionInternal(Action.CheckValueTimeout)
                is DatecsReader.State.PairingFinished -> actionInternal(Action.PairingFinished)
                is DatecsReader.State.Unknown -> actionInternal(Action.ReaderUnknown)
                is DatecsReader.State.NotConfigured -> actionInternal(Action.ReaderInfo(value.info))
                is ReaderState.FallingInSleep,
                is ReaderState.Sleeping, is ReaderState.Disconnecting, is ReaderState.Disconnected ->
                    actionInternal(Action.ConnectionLost)
                is ReaderState.Invalid -> actionInternal(Action.InvalidHardware)
            }
        }
    }

    /**
     * Each block fires only on entry into its state, because it tests that old was a different
     * type. A transition that keeps the same state type sends nothing again.
     */
    private fun mutate(old: State, state: State) {
        // The observer is registered before Connect is sent, so state changes caused by connecting
        // reach actionInternal.
        if (old !is State.Connecting && state is State.Connecting) {
            state.reader.state.addObserver(readerStateObserver, eventsLoop)
            state.reader.command(ManagerReaderCommand.Connect)
        }

        // The local public key is sent first. The reader answers with PairingStarted, which
        // carries its own key.
        if (old !is State.StartingPairing && state is State.StartingPairing) {
            state.reader.command(DatecsReaderCommand.StartPairing(secretGenerator.publicKey))
        }

        // If remotePublicKey rejects the reader's key, no command is sent and InvalidPublicKey is
        // posted instead. post is used here because this code is still running inside the current
        // update.
        if (old !is State.SharingConfirm && state is State.SharingConfirm) {
            if (secretGenerator.remotePublicKey(state.key)) state.reader.command(DatecsReaderCommand.ShareConfirm(secretGenerator.confirmValue()))
            else post(Action.Failed(ReaderBonder.Error.InvalidPublicKey))
        }

        // The reader's confirm value is recorded before the local nonce goes out, and the reader
        // answers with NonceShared.
        if (old !is State.SharingNonce && state is State.SharingNonce) {
            secretGenerator.remoteConfirmValue(state.confirm)
            state.reader.command(DatecsReaderCommand.ShareNonce(secretGenerator.nonce))
        }

        // validate checks the reader's nonce. If it passes, the reader is asked to display the
        // check value, which leads to DisplayingCheckValue. If it fails, InvalidNonce is posted.
        if (old !is State.StartingCodeComparison && state is State.StartingCodeComparison) {
            if (secretGenerator.validate(state.nonce)) state.reader.command(DatecsReaderCommand.DisplayCheckValue)
            else post(Action.Failed(ReaderBonder.Error.InvalidNonce))
        }

        // This is entered only after the reader reports CheckValueConfirmed in
        // ConfirmCodeOnReader. The secret's KCV is sent along with the accept flag.
        if (old !is State.Finalizing && state is State.Finalizing)
            state.reader.command(DatecsReaderCommand.FinalizeBonding(true, secretGenerator.secretKCV()))

        // The derived secret is stored under tag before the encryption is read back. If
        // keysStorage.encryption(tag) returns null, NoEncryption is posted and no SetupEncryption
        // is sent.
        if (old !is State.SetEncryption && state is State.SetEncryption) {
            keysStorage.add(tag, secretGenerator.secret())

            val encryption = keysStorage.encryption(tag)

            if (encryption != null) state.reader.command(DatecsReaderCommand.SetupEncryption(encryption))
            else post(Action.Failed(ReaderBonder.Error.NoEncryption))
        }

        // The reader answers GetInfo by reporting NotConfigured with its info. The observer turns
        // that into a ReaderInfo action, which completes the bonding.
        if (old !is State.FetchingInfo && state is State.FetchingInfo)
            state.reader.command(ManagerReaderCommand.GetInfo)

        // The manager gets the tag, the reader info and the still connected reader. This runs
        // before the observer removal below, and Done does not implement StateWithReader.
        if (old !is State.Done && state is State.Done) manager.action(
            ReadersManager.Action.Save(
                state.tag,
                state.info,
                state.reader
            )
        )

        // Leaving any reader-bearing state for Done or Failed detaches the observer, so later
        // reader events no longer reach this bonder. Only Failed also disconnects the reader. Done
        // leaves it connected for the manager.
        if (old is StateWithReader && state !is StateWithReader) {
            old.reader.state.removeObserver(readerStateObserver)
            if (state is State.Failed) old.reader.command(ManagerReaderCommand.Disconnect)
        }

        // The public state is updated last, after the commands for this transition have been
        // issued.
        this.state.update { state.toReaderBonderState() }
    }

    /**
     * The action is queued on eventsLoop rather than reduced immediately. This keeps
     * actionInternal from being called from inside the mutate callback of the update in progress.
     */
    private fun post(action: Action) {
        eventsLoop.post {
            actionInternal(action)
        }
    }

    /**
     * Several internal states collapse into one public state. For example, SharingNonce and
     * StartingCodeComparison both surface as Connecting, and SetEncryption and FetchingInfo both
     * surface as Finalizing.
     */
    private fun State.toReaderBonderState() = when (this) {
        is State.Initial -> ReaderBonder.State.Initial
        is State.Connecting -> ReaderBonder.State.Connecting
        is State.StartingPairing -> ReaderBonder.State.Connecting
        is State.SharingConfirm -> ReaderBonder.State.Connecting
        is State.SharingNonce -> ReaderBonder.State.Connecting
        is State.StartingCodeComparison -> ReaderBonder.State.Connecting
        is State.ConfirmCode -> ReaderBonder.State.ConfirmCode(code)
        is State.ConfirmCodeOnReader -> ReaderBonder.State.ConfirmCodeOnReader(code)
        is State.Finalizing -> ReaderBonder.State.Finalizing
        is State.SetEncryption -> ReaderBonder.State.Finalizing
        is State.FetchingInfo -> ReaderBonder.State.Finalizing
        is State.Done -> ReaderBonder.State.Done(tag, info)
        is State.Failed -> ReaderBonder.State.Failed(error)
    }

    /**
     * Public actions are wrapped and posted, so they are reduced on eventsLoop like reader-driven
     * actions.
     */
    override fun action(action: ReaderBonder.Action) {
        post(Action.ReaderBonderAction(action))
    }

    /**
     * The transition is computed and logged inside the update block. An action that the current
     * state does not accept throws UnexpectedActionForState from within this update.
     */
    internal fun actionInternal(action: Action) = stateInternal.update { state ->
        val newState = reduce(state, action)
        Log.datecsV3Bonder.d("State: $state -> $newState. Action: $action")
        newState
    }

    /**
     * current is smart-cast in each branch, so Kotlin picks the overload for that subtype. Every
     * State subclass needs its own overload, or the call resolves back to this method.
     */
    private fun reduce(current: State, action: Action): State = when (current) {
        is State.Initial -> reduce(current, action)
        is State.Connecting -> reduce(current, action)
        is State.StartingPairing -> reduce(current, action)
        is State.SharingConfirm -> reduce(current, action)
        is State.SharingNonce -> reduce(current, action)
        is State.StartingCodeComparison -> reduce(current, action)
        is State.ConfirmCode -> reduce(current, action)
        is State.ConfirmCodeOnReader -> reduce(current, action)
        is State.Finalizing -> reduce(current, action)
        is State.SetEncryption -> reduce(current, action)
        is State.FetchingInfo -> reduce(current, action)
        is State.Failed -> reduce(current, action)
        is State.Done -> reduce(current, action)
    }

    /**
     * Initial accepts only public actions. Start builds a new reader through readerFactory and
     * enters Connecting. Stop fails with Cancelled before any reader exists.
     */
    private fun reduce(current: State.Initial, action: Action): State {
        if (action !is Action.ReaderBonderAction) throw UnexpectedActionForState(current, action)

        return when (action.action) {
            is ReaderBonder.Action.Start -> State.Connecting(readerFactory())
            is ReaderBonder.Action.Stop -> State.Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
    }

    /**
     * The in-progress reducers share a pattern. Stop gives Cancelled, ConnectionLost gives
     * TransportError, InvalidHardware gives InvalidHardware, and anything unlisted throws.
     * Connected is the only forward step here.
     */
    private fun reduce(current: State.Connecting, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.Connected -> State.StartingPairing(current.reader)

        is Action.ConnectionLost -> State.Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> State.Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * Action.Failed is accepted from here on because the mutate blocks that follow can post it.
     */
    private fun reduce(current: State.StartingPairing, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.PairingStarted -> State.SharingConfirm(action.key, current.reader)
        is Action.Failed -> State.Failed(action.error)

        is Action.ConnectionLost -> State.Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> State.Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    private fun reduce(current: State.SharingConfirm, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.ConfirmShared -> State.SharingNonce(action.confirm, current.reader)
        is Action.Failed -> State.Failed(action.error)

        is Action.ConnectionLost -> State.Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> State.Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    private fun reduce(current: State.SharingNonce, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.NonceShared -> State.StartingCodeComparison(action.nonce, current.reader)
        is Action.Failed -> State.Failed(action.error)

        is Action.ConnectionLost -> State.Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> State.Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    private fun reduce(current: State.StartingCodeComparison, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.DisplayingCheckValue -> State.ConfirmCode(action.code, current.reader)
        is Action.Failed -> State.Failed(action.error)

        is Action.ConnectionLost -> State.Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> State.Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * The user's ConfirmCode moves to ConfirmCodeOnReader and keeps the same code and reader. A
     * reader-side rejection or timeout fails the bonding before the user answers.
     */
    private fun reduce(current: State.ConfirmCode, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(ReaderBonder.Error.Cancelled)
            is ReaderBonder.Action.ConfirmCode -> State.ConfirmCodeOnReader(
                current.code,
                current.reader
            )
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.CheckValueRejected -> State.Failed(ReaderBonder.Error.CodeRejected)
        is Action.CheckValueTimeout -> State.Failed(ReaderBonder.Error.ConfirmCodeTimeout)

        is Action.ConnectionLost -> State.Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> State.Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * Only the reader's CheckValueConfirmed moves on to Finalizing. Rejection and timeout map to
     * CodeRejected and ConfirmCodeTimeout.
     */
    private fun reduce(current: State.ConfirmCodeOnReader, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.CheckValueConfirmed -> State.Finalizing(current.reader)
        is Action.CheckValueRejected -> State.Failed(ReaderBonder.Error.CodeRejected)
        is Action.CheckValueTimeout -> State.Failed(ReaderBonder.Error.ConfirmCodeTimeout)

        is Action.ConnectionLost -> State.Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> State.Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * PairingFinished from the reader leads to SetEncryption, where the secret is stored and
     * encryption is configured.
     */
    private fun reduce(current: State.Finalizing, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.PairingFinished -> State.SetEncryption(current.reader)

        is Action.ConnectionLost -> State.Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> State.Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * Completion of encryption setup is recognized when the reader reports
     * DatecsReader.State.Unknown, which the observer maps to ReaderUnknown. NoEncryption arrives
     * here as Action.Failed.
     */
    private fun reduce(current: State.SetEncryption, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.ReaderUnknown -> State.FetchingInfo(current.reader)
        is Action.Failed -> State.Failed(action.error)

        is Action.ConnectionLost -> State.Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> State.Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * The Done state takes the bonder's own tag, so the saved reader and the stored key share the
     * same tag.
     */
    private fun reduce(current: State.FetchingInfo, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(ReaderBonder.Error.Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.ReaderInfo -> State.Done(tag, current.reader, action.info)

        is Action.ConnectionLost -> State.Failed(ReaderBonder.Error.TransportError)
        is Action.InvalidHardware -> State.Failed(ReaderBonder.Error.InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * Done and Failed are terminal. Every action, including late reader events or Stop, leaves
     * them unchanged instead of throwing.
     */
    private fun reduce(current: State.Done, action: Action): State = current

    private fun reduce(current: State.Failed, action: Action): State = current

    /**
     * Extending AssertionError makes an unsupported action for the current state surface as a hard
     * failure.
     */
    class UnexpectedActionForState(current: State, action: Action) :
        AssertionError(
            "Action ${action::class.java} is not supported in state $current",
        )

    /**
     * Actions carrying a key, confirm value or nonce use a toString without the byte contents. The
     * log line in actionInternal therefore prints only the action's name.
     */
    internal sealed class Action {
        class ReaderBonderAction(val action: ReaderBonder.Action) : Action() {
            override fun toString() = "ReaderBonderAction[$action]"
        }

        object Connected : Action() {
            override fun toString() = "Connected"
        }

        object ConnectionLost : Action() {
            override fun toString() = "ConnectionLost"
        }

        object InvalidHardware : Action() {
            override fun toString() = "InvalidHardware"
        }

        class PairingStarted(val key: ByteArray) : Action() {
            override fun toString() = "PairingStarted"
        }

        class ConfirmShared(val confirm: ByteArray) : Action() {
            override fun toString() = "ConfirmShared"
        }

        class NonceShared(val nonce: ByteArray) : Action() {
            override fun toString() = "NonceShared"
        }

        class DisplayingCheckValue(val code: Int) : Action() {
            override fun toString() = "DisplayingCheckValue"
        }

        object CheckValueConfirmed : Action() {
            override fun toString() = "CheckValueConfirmed"
        }

        object CheckValueRejected : Action() {
            override fun toString() = "CheckValueRejected"
        }

        object CheckValueTimeout : Action() {
            override fun toString() = "CheckValueTimeout"
        }

        object PairingFinished : Action() {
            override fun toString() = "PairingFinished"
        }

        object ReaderUnknown : Action() {
            override fun toString() = "ReaderUnknown"
        }

        class ReaderInfo(val info: CardReaderInfo) : Action() {
            override fun toString() = "ReaderInfo[${info.name}]"
        }

        class Failed(val error: ReaderBonder.Error) : Action() {
            override fun toString() = "ReaderInfo[$error]"
        }
    }

    /**
     * Every state from Connecting to FetchingInfo carries the reader through StateWithReader. Done
     * holds the reader too, but it does not implement that interface.
     */
    internal sealed class State {
        object Initial : State() {
            override fun toString() = "Initial"
        }

        class Connecting(override val reader: Reader) : State(), StateWithReader {
            override fun toString() = "Connecting"
        }

        class StartingPairing(override val reader: Reader) : State(), StateWithReader {
            override fun toString() = "StartingPairing"
        }

        class SharingConfirm(val key: ByteArray, override val reader: Reader) : State(), StateWithReader {
            override fun toString() = "SharingConfirm"
        }

        class SharingNonce(val confirm: ByteArray, override val reader: Reader) : State(), StateWithReader {
            override fun toString() = "SharingNonce"
        }

        class StartingCodeComparison(val nonce: ByteArray, override val reader: Reader) : State(), StateWithReader {
            override fun toString() = "StartingCodeComparison"
        }

        class ConfirmCode(val code: Int, override val reader: Reader) : State(), StateWithReader {
            override fun toString() = "ConfirmCode"
        }

        class ConfirmCodeOnReader(val code: Int, override val reader: Reader) : State(), StateWithReader {
            override fun toString() = "ConfirmCodeOnReader"
        }

        class Finalizing(override val reader: Reader) : State(), StateWithReader {
            override fun toString() = "Finalizing"
        }

        class SetEncryption(override val reader: Reader) : State(), StateWithReader {
            override fun toString() = "SetEncryption"
        }

        class FetchingInfo(override val reader: Reader) : State(), StateWithReader {
            override fun toString() = "FetchingInfo"
        }

        class Failed(val error: ReaderBonder.Error) : State() {
            override fun toString() = "Failed($error)"
        }

        class Done(val tag: String, val reader: Reader, val info: CardReaderInfo) : State() {
            override fun toString() = "Done($tag)"
        }
    }

    /**
     * Whether a state implements this interface decides, in mutate, when the reader observer is
     * removed.
     */
    internal interface StateWithReader {
        val reader: Reader
    }
}
