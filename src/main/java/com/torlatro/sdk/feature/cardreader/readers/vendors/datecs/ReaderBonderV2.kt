/*
 * Pairs a card reader through one pass of a state machine: connect, exchange public keys, confirm
 * values and nonces, have a check code confirmed, finalize bonding, set up encryption, fetch
 * reader info, then hand the reader to the manager. Caller actions from `action` and reader state
 * changes from `readerStateObserver` both become `Action`s, which `actionInternal` reduces on the
 * events loop into a new internal `State`. `mutate`, the change callback of `stateInternal`, sends
 * the reader command for each state entered and maps the internal state onto the coarser public
 * `ReaderBonder.State`. The shared `secretGenerator` must be called in the order the happy path
 * dictates: public key, remote key, confirm value, remote confirm, nonce, validate, confirm code,
 * KCV, secret. `Done` and `Failed` are terminal.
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
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand.Connect
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand.Disconnect
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager.Action.Save
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.Cancelled
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.CodeRejected
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.ConfirmCodeTimeout
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.InvalidHardware
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.InvalidNonce
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.InvalidPublicKey
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.NoEncryption
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.TransportError
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderCommand.DisplayCheckValue
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderCommand.FinalizeBonding
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderCommand.SetupEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderCommand.ShareConfirm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderCommand.ShareNonce
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderCommand.StartPairing

/**
 * `tag` is the key under which the secret is stored and the reader is saved. The `state` parameter
 * only seeds `stateInternal`; the public `state` property starts at `ReaderBonder.State.Initial`
 * either way.
 */
internal class ReaderBonderV2(
    private val manager: ReadersManager,
    private val keysStorage: EncryptionKeysStorage,
    private val eventsLoop: EventsLoop,
    private val tag: String,
    private val readerFactory: () -> Reader,
    state: State = State.Initial,
) : ReaderBonder {

    /**
     * Thrown by the per-state `reduce` overloads when an action has no transition from the current
     * state. It extends `AssertionError`, so handlers that only catch `Exception` do not catch it.
     */
    internal class UnexpectedActionForState(current: State, action: Action): AssertionError("Action ${action::class.java} is not supported in state $current")

    /**
     * Marks states that own a live reader. `mutate` relies on it to detach the observer when
     * moving into `Initial`, `Done` or `Failed`, none of which implement it.
     */
    interface StateWithReader {
        val reader: Reader
    }

    /**
     * Holds the key exchange material for the whole run, so each bonder instance serves a single
     * pairing attempt.
     */
    private val secretGenerator = keysStorage.secretGenerator()

    // Translates reader states into bonder actions
    private val readerStateObserver = object : StateObserver<ReaderState> {
        // Registered with `eventsLoop` in `mutate`, so it already runs on the loop and calls
        // `actionInternal` directly instead of posting. `Unauthorized` counts as `Connected`,
        // which starts pairing. The check code is computed locally by `secretGenerator` and does
        // not come from the reader. All sleep and disconnect states collapse into
        // `ConnectionLost`.
        override fun onNext(state: ReaderState) {
            when (state) {
                is DatecsReader.State.PairingStarted -> actionInternal(Action.PairingStarted(state.key))
                is DatecsReader.State.ConfirmShared -> actionInternal(Action.ConfirmShared(state.confirm))
                is DatecsReader.State.NonceShared -> actionInternal(Action.NonceShared(state.nonce))
                is DatecsReader.State.DisplayingCheckValue -> actionInternal(Action.DisplayingCheckValue(secretGenerator.confirmCode()))
                is DatecsReader.State.CheckValueConfirmed -> actionInternal(Action.CheckValueConfirmed)
                is DatecsReader.State.CheckValueRejected -> actionInternal(Action.CheckValueRejected)
                is DatecsReader.State.CheckValueTimeout -> actionInternal(Action.CheckValueTimeout)
                is DatecsReader.State.PairingFinished -> actionInternal(Action.PairingFinished)
                is DatecsReader.State.Unknown -> actionInternal(Action.ReaderUnknown)
                is DatecsReader.State.Unauthorized -> actionInternal(Action.Connected)
                is DatecsReader.State.NotConfigured -> actionInternal(Action.ReaderInfo(state.info))
                is ReaderState.FallingInSleep,
                is ReaderState.Sleeping,
                is ReaderState.Disconnecting,
                is ReaderState.Disconnected -> actionInternal(Action.ConnectionLost)
                is ReaderState.Invalid -> actionInternal(Action.InvalidHardware)
            }
        }
    }

    /**
     * On the happy path, states follow declaration order from `Initial` to `Done`. Every state
     * between them except `Done` and `Failed` carries the reader created on `Start`.
     */
    sealed class State {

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

        /**
         * Waiting for the user to confirm `code` in the app. The reader may still reject it or
         * time out first.
         */
        class ConfirmCode(val code: Int, override val reader: Reader) : State(), StateWithReader {
            override fun toString() = "ConfirmCode"
        }

        /**
         * The user has confirmed. Entering this state sends no command; it waits for the reader's
         * own confirmation.
         */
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

        /**
         * Does not implement `StateWithReader`, so entering it detaches the observer but leaves
         * the reader connected for the manager.
         */
        class Done(val tag: String, val reader: Reader, val info: CardReaderInfo) : State() {
            override fun toString() = "Done($tag)"
        }

        class Failed(val error: ReaderBonder.Error) : State() {
            override fun toString() = "Failed($error)"
        }
    }

    /**
     * Mixes three sources: `ReaderBonderAction` wraps caller requests, most entries come from
     * `readerStateObserver`, and `Failed` is posted by `mutate` when a local check fails.
     */
    sealed class Action {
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

        /**
         * Posted by `mutate` when a local check fails, carrying the `ReaderBonder.Error` for that
         * step.
         */
        class Failed(val error: ReaderBonder.Error) : Action() {
            override fun toString() = "Failed[$error]"
        }
    }

    /**
     * Only `Start` and `Stop` are valid here. `Start` calls `readerFactory` once, and that reader
     * is carried through every later state.
     */
    private fun reduce(current: State.Initial, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Start -> State.Connecting(readerFactory())
            is ReaderBonder.Action.Stop -> State.Failed(Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * Moves on only after the reader reports `Unauthorized`, which the observer maps to
     * `Connected`. `Stop` is accepted at every non-terminal step and ends in `Failed(Cancelled)`.
     */
    private fun reduce(current: State.Connecting, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.Connected -> State.StartingPairing(current.reader)
        is Action.ConnectionLost -> State.Failed(TransportError)
        is Action.InvalidHardware -> State.Failed(InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * `PairingStarted` carries the reader's public key into `SharingConfirm`, where `mutate`
     * validates it.
     */
    private fun reduce(current: State.StartingPairing, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.PairingStarted -> State.SharingConfirm(action.key, current.reader)
        is Action.Failed -> State.Failed(action.error)
        is Action.ConnectionLost -> State.Failed(TransportError)
        is Action.InvalidHardware -> State.Failed(InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * `Action.Failed` here is normally `InvalidPublicKey`, posted by `mutate` when the key carried
     * in the state is rejected.
     */
    private fun reduce(current: State.SharingConfirm, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.ConfirmShared -> State.SharingNonce(action.confirm, current.reader)
        is Action.Failed -> State.Failed(action.error)
        is Action.ConnectionLost -> State.Failed(TransportError)
        is Action.InvalidHardware -> State.Failed(InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * The reader's confirm value moves into the state, and the reader's nonce moves on into
     * `StartingCodeComparison`.
     */
    private fun reduce(current: State.SharingNonce, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.NonceShared -> State.StartingCodeComparison(action.nonce, current.reader)
        is Action.Failed -> State.Failed(action.error)
        is Action.ConnectionLost -> State.Failed(TransportError)
        is Action.InvalidHardware -> State.Failed(InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * `Action.Failed` is normally `InvalidNonce`, posted when validation fails.
     * `DisplayingCheckValue` brings the locally computed code that the user will see.
     */
    private fun reduce(current: State.StartingCodeComparison, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.DisplayingCheckValue -> State.ConfirmCode(action.code, current.reader)
        is Action.Failed -> State.Failed(action.error)
        is Action.ConnectionLost -> State.Failed(TransportError)
        is Action.InvalidHardware -> State.Failed(InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * The only caller action besides `Stop` is `ConfirmCode`, which keeps the same code and
     * reader. Reader rejection and timeout map to their own errors.
     */
    private fun reduce(current: State.ConfirmCode, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(Cancelled)
            is ReaderBonder.Action.ConfirmCode -> State.ConfirmCodeOnReader(current.code, current.reader)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.CheckValueRejected -> State.Failed(CodeRejected)
        is Action.CheckValueTimeout -> State.Failed(ConfirmCodeTimeout)
        is Action.ConnectionLost -> State.Failed(TransportError)
        is Action.InvalidHardware -> State.Failed(InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * Only the reader's `CheckValueConfirmed` moves on to bonding finalization.
     */
    private fun reduce(current: State.ConfirmCodeOnReader, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.CheckValueConfirmed -> State.Finalizing(current.reader)
        is Action.CheckValueRejected -> State.Failed(CodeRejected)
        is Action.CheckValueTimeout -> State.Failed(ConfirmCodeTimeout)
        is Action.ConnectionLost -> State.Failed(TransportError)
        is Action.InvalidHardware -> State.Failed(InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * The reader answers `FinalizeBonding` with `PairingFinished`, which moves on to encryption
     * setup.
     */
    private fun reduce(current: State.Finalizing, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.PairingFinished -> State.SetEncryption(current.reader)
        is Action.ConnectionLost -> State.Failed(TransportError)
        is Action.InvalidHardware -> State.Failed(InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * A reader state of `Unknown` after `SetupEncryption` is read as success and leads to fetching
     * info. `Action.Failed` here is normally `NoEncryption`.
     */
    private fun reduce(current: State.SetEncryption, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.ReaderUnknown -> State.FetchingInfo(current.reader)
        is Action.Failed -> State.Failed(action.error)
        is Action.ConnectionLost -> State.Failed(TransportError)
        is Action.InvalidHardware -> State.Failed(InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * Info arrives through the reader's `NotConfigured` state. `Done` records the bonder's `tag`
     * with that info.
     */
    private fun reduce(current: State.FetchingInfo, action: Action) = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(Cancelled)
            else -> throw UnexpectedActionForState(current, action)
        }
        is Action.ReaderInfo -> State.Done(tag, current.reader, action.info)
        is Action.ConnectionLost -> State.Failed(TransportError)
        is Action.InvalidHardware -> State.Failed(InvalidHardware)
        else -> throw UnexpectedActionForState(current, action)
    }

    /**
     * Smart casts on `current` pick the matching overload at compile time, so a new `State`
     * subclass needs an overload and a branch here.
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
        is State.Done -> reduce(current, action)
        is State.Failed -> reduce(current, action)
    }

    /**
     * Terminal: any later action, such as a late reader event or `Stop`, returns the same instance
     * instead of throwing.
     */
    private fun reduce(current: State.Done, action: Action) = current
    private fun reduce(current: State.Failed, action: Action) = current

    // Side effects run when a state is entered, then the public state is updated
    private fun mutate(old: State, state: State) {
        // Each block fires only on entry into its state (old of another type, new of that type),
        // so a command is sent once per state. The observer is added before `Connect` so the
        // reader's first state changes are seen.
        if (old !is State.Connecting && state is State.Connecting) {
            state.reader.state.addObserver(readerStateObserver, eventsLoop)
            state.reader.command(Connect)
        }

        if (old !is State.StartingPairing && state is State.StartingPairing) {
            // The reader replies with `PairingStarted` carrying its own public key.
            state.reader.command(StartPairing(secretGenerator.publicKey))
        }

        if (old !is State.SharingConfirm && state is State.SharingConfirm) {
            // `remotePublicKey` returns whether the key was accepted. The failure is posted rather
            // than reduced here, so it is handled after this transition finishes instead of inside
            // the current update.
            if (secretGenerator.remotePublicKey(state.key)) {
                state.reader.command(ShareConfirm(secretGenerator.confirmValue()))
            } else {
                post(Action.Failed(InvalidPublicKey))
            }
        }

        if (old !is State.SharingNonce && state is State.SharingNonce) {
            // The return value is ignored. The stored confirm value is checked later, when
            // `validate` receives the reader's nonce.
            secretGenerator.remoteConfirmValue(state.confirm)
            state.reader.command(ShareNonce(secretGenerator.nonce))
        }

        if (old !is State.StartingCodeComparison && state is State.StartingCodeComparison) {
            // Checks the reader's nonce against the confirm value stored on entry into
            // `SharingNonce`. Only on success is the reader asked to show the check code, which
            // the observer turns into `DisplayingCheckValue`.
            if (secretGenerator.validate(state.nonce)) {
                state.reader.command(DisplayCheckValue)
            } else {
                post(Action.Failed(InvalidNonce))
            }
        }

        if (old !is State.Finalizing && state is State.Finalizing) {
            // Sends the secret's key check value with a `true` flag. The reader answers with
            // `PairingFinished`.
            state.reader.command(FinalizeBonding(true, secretGenerator.secretKCV()))
        }

        if (old !is State.SetEncryption && state is State.SetEncryption) {
            // The secret is stored under `tag` before `encryption(tag)` is looked up. If no
            // encryption comes back, the run ends with `NoEncryption`.
            keysStorage.add(tag, secretGenerator.secret())
            val encryption = keysStorage.encryption(tag)
            if (encryption != null) {
                state.reader.command(SetupEncryption(encryption))
            } else {
                post(Action.Failed(NoEncryption))
            }
        }

        if (old !is State.FetchingInfo && state is State.FetchingInfo) {
            // The reader reports its info through `NotConfigured`, which reduces to `Done`.
            state.reader.command(ManagerReaderCommand.GetInfo)
        }

        if (old !is State.Done && state is State.Done) {
            // Hands ownership of the connected reader to the manager under this bonder's `tag`.
            manager.action(Save(state.tag, state.info, state.reader))
        }

        // Runs when leaving any reader-owning state. The observer is always removed, but the
        // reader is disconnected only on failure. For example, `SharingConfirm` to
        // `Failed(InvalidPublicKey)` removes the observer and sends `Disconnect`, while
        // `FetchingInfo` to `Done` keeps the reader connected.
        if (old is StateWithReader && state !is StateWithReader) {
            old.reader.state.removeObserver(readerStateObserver)
            if (state is State.Failed) {
                old.reader.command(Disconnect)
            }
        }

        // Runs after the side effects. Internal states collapse into fewer public ones: for
        // example, `SharingNonce` shows as `Connecting` and `SetEncryption` shows as `Finalizing`.
        // Only `ConfirmCode`, `ConfirmCodeOnReader`, `Done` and `Failed` carry data.
        this.state.update {
            when (state) {
                is State.Initial -> ReaderBonder.State.Initial
                is State.Connecting -> ReaderBonder.State.Connecting
                is State.StartingPairing -> ReaderBonder.State.Connecting
                is State.SharingConfirm -> ReaderBonder.State.Connecting
                is State.SharingNonce -> ReaderBonder.State.Connecting
                is State.StartingCodeComparison -> ReaderBonder.State.Connecting
                is State.ConfirmCode -> ReaderBonder.State.ConfirmCode(state.code)
                is State.ConfirmCodeOnReader -> ReaderBonder.State.ConfirmCodeOnReader(state.code)
                is State.Finalizing -> ReaderBonder.State.Finalizing
                is State.SetEncryption -> ReaderBonder.State.Finalizing
                is State.FetchingInfo -> ReaderBonder.State.Finalizing
                is State.Done -> ReaderBonder.State.Done(state.tag, state.info)
                is State.Failed -> ReaderBonder.State.Failed(state.error)
            }
        }
    }

    /**
     * Every update passes the old and new state to `mutate`, which drives reader commands and the
     * public `state`.
     */
    internal val stateInternal = MutableState.create(state, ::mutate)

    /**
     * The state callers observe. It is written only from `mutate`.
     */
    override val state = MutableState.create<ReaderBonder.State>(ReaderBonder.State.Initial)

    /**
     * Defers the action to the events loop, so it is reduced after whatever transition is in
     * progress.
     */
    private fun post(action: Action) {
        eventsLoop.post { actionInternal(action) }
    }

    /**
     * Public entry point. Caller actions are always posted, so they are reduced on the events loop
     * in arrival order with reader events.
     */
    override fun action(action: ReaderBonder.Action) {
        post(Action.ReaderBonderAction(action))
    }

    /**
     * `reduce` runs inside `stateInternal.update`. An `UnexpectedActionForState` thrown here
     * propagates to whoever called this method, which is the events loop for posted actions and
     * the observer.
     */
    internal fun actionInternal(action: Action) = stateInternal.update {
        val state = reduce(it, action)
        Log.datecsV2Bonder.d("State: $it -> $state. Action: $action")
        state
    }
}
