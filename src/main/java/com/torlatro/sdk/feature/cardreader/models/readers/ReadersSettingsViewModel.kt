/*
 * Drives the card reader settings and pairing screens as a one-way state machine. View intents and
 * states reported by a ReaderSettings instance are both wrapped as Action values and reduced one
 * at a time into a sealed State held in a MutableState. Intents are posted to an EventsLoop, and
 * the settings observer is registered on that same loop, so every reduction runs there. Most
 * intent reducers send a command to ReaderSettings and leave the state unchanged; the screen then
 * moves when ReaderSettings reports a new state. The mutate callback starts ReaderSettings on the
 * move from Initial to Loading and stops it on the move into Invalid.
 */
package com.torlatro.sdk.feature.cardreader.models.readers

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.models.ViewModel
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.Action.ReaderSettingsState
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.AvailableModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.Device
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings

/**
 * Owns one ReaderSettings for its whole life. A caller sends ViewIntent.Start to begin and
 * ViewIntent.Stop to end. eventsLoop defaults to the main loop and can be swapped, for example to
 * run reductions on another loop.
 */
internal class ReadersSettingsViewModel(
    private val pairingManager: PairingManager,
    private val eventsLoop: EventsLoop = EventsLoop.main
) : ViewModel<ReadersSettingsViewModel.State, ReadersSettingsViewModel.ViewIntent> {

    /**
     * Created once, when the view model is constructed, so every command and observation in this
     * class goes to the same ReaderSettings instance.
     */
    private val readerSettings: ReaderSettings = pairingManager.createReaderSettings()
    /**
     * Turns each ReaderSettings.State into an Action. Initial, Loading and LoadingModels all
     * become Loading, which the reducer ignores, so the current screen stays up while
     * ReaderSettings works. CheckingBondStatus and Bonding both become Bonding. In Scanning, only
     * devices with isPowerOn pass through, so the view never lists switched-off devices.
     */
    private val readerSettingsObserver = object : StateObserver<ReaderSettings.State> {
        override fun onNext(state: ReaderSettings.State) {
            // The observer is added with eventsLoop, so this call goes through the same serialized
            // update path as posted intents.
            action(
                when (state) {
                    is ReaderSettings.State.Initial -> Action.ReaderSettingsState.Loading
                    is ReaderSettings.State.BluetoothDisabled -> Action.ReaderSettingsState.BluetoothDisabled
                    is ReaderSettings.State.Loading -> Action.ReaderSettingsState.Loading
                    is ReaderSettings.State.Readers -> Action.ReaderSettingsState.Readers(state.readers, state.directPair)
                    is ReaderSettings.State.LoadingModels -> Action.ReaderSettingsState.Loading
                    is ReaderSettings.State.SelectModel -> Action.ReaderSettingsState.SelectModel(state.availableModels)
                    is ReaderSettings.State.PowerOnReader -> Action.ReaderSettingsState.PowerOnReader(state.model)
                    is ReaderSettings.State.StartPairingMode -> Action.ReaderSettingsState.StartPairingMode(state.model)
                    is ReaderSettings.State.Scanning -> Action.ReaderSettingsState.Scanning(
                        state.model,
                        state.devices.filter { it.isPowerOn },
                        state.isModelAutoSelected
                    )
                    is ReaderSettings.State.DirectPairScanning -> Action.ReaderSettingsState.DirectPairScanning(
                        state.model,
                        state.devices,
                        state.directPair
                    )
                    is ReaderSettings.State.DirectPairFailed -> Action.ReaderSettingsState.DirectPairFailed(
                        state.directPair
                    )
                    is ReaderSettings.State.CheckingBondStatus -> Action.ReaderSettingsState.Bonding(
                        state.model,
                        state.device
                    )
                    is ReaderSettings.State.Bonding -> Action.ReaderSettingsState.Bonding(state.model, state.device)
                    is ReaderSettings.State.AdvertisingStopNeeded -> Action.ReaderSettingsState.AdvertisingStopNeeded(
                        state.model, state.device
                    )
                    is ReaderSettings.State.ConfirmCode -> Action.ReaderSettingsState.ConfirmCode(
                        state.code,
                        state.model,
                        state.device
                    )
                    is ReaderSettings.State.ConfirmCodeOnReader -> Action.ReaderSettingsState.ConfirmCodeOnReader(
                        state.code,
                        state.model,
                        state.device
                    )
                    is ReaderSettings.State.FinalizingBonding -> Action.ReaderSettingsState.FinalizingBonding(
                        state.model,
                        state.device
                    )
                    is ReaderSettings.State.BondSuccess -> Action.ReaderSettingsState.BondSuccess(
                        state.tag,
                        state.info
                    )
                    is ReaderSettings.State.BondFailed -> Action.ReaderSettingsState.BondFailed(
                        state.error,
                        state.model,
                        state.device
                    )
                    is ReaderSettings.State.Invalid -> Action.ReaderSettingsState.Invalid
                    is ReaderSettings.State.Info -> Action.ReaderSettingsState.Info(state.model)
                    is ReaderSettings.State.ConnectWithUsb -> Action.ReaderSettingsState.ConnectWithUsb
                }
            )
        }
    }

    /**
     * Receives the old and new state from MutableState and runs side effects on two edges only.
     * Every other transition has no effect here.
     */
    internal fun mutate(old: State, new: State) {
        // Reducing Start yields Loading only from Initial, so a repeated Start cannot register the
        // observer or send Start to ReaderSettings a second time.
        if (old is State.Initial && new is State.Loading) {
            // The observer is registered before Start is sent, so states that ReaderSettings
            // reports in response to Start go through the observer.
            readerSettings.state.addObserver(readerSettingsObserver, eventsLoop)
            readerSettings.action(ReaderSettings.Action.Start(new.directPair))
        }
        // The old !is Invalid check means repeated Stop intents, which reduce to Invalid every
        // time, remove the observer and send Stop only once.
        if (old !is State.Invalid && new is State.Invalid) {
            readerSettings.state.removeObserver(readerSettingsObserver)
            readerSettings.action(ReaderSettings.Action.Stop)
        }
    }

    /**
     * Starts in Initial and passes mutate to MutableState, which hands it each old/new pair. It is
     * declared after the observer and readerSettings because mutate uses both.
     */
    private val _state = MutableState.create<State>(State.Initial, ::mutate)

    /**
     * Exposed through the read-only State type, so outside code can observe but only changes state
     * through intent().
     */
    override val state: com.torlatro.sdk.commons.state.State<State>
        get() = _state

    /**
     * Start has an effect only from Initial; the directPair it carries moves into Loading, and
     * mutate then passes it to ReaderSettings. In any other state, Start is ignored.
     */
    private fun reduce(current: State, start: ViewIntent.Start) = when (current) {
        is State.Initial -> State.Loading(start.directPair)
        else -> current
    }

    /**
     * Stop wins from any state, including Invalid itself.
     */
    private fun reduce(current: State, stop: ViewIntent.Stop) = State.Invalid

    /**
     * Looks up the reader by tag in the current list. For example, tag "B" with readers A and B
     * gives ReaderSelected(B, [A, B]). An unknown tag, or any state other than Readers, leaves the
     * state unchanged.
     */
    private fun reduce(current: State, reader: ViewIntent.SelectReader) = when (current) {
        is State.Readers -> current.readers.firstOrNull { it.tag == reader.tag }?.let {
            State.ReaderSelected(it, current.readers)
        } ?: current
        else -> current
    }

    /**
     * Works from the list or from a selected reader's detail. The state is not changed here; the
     * updated list comes back later as a Readers state from ReaderSettings.
     */
    private fun reduce(current: State, reader: ViewIntent.ForgetReader): State {
        when (current) {
            is State.ReaderSelected,
            is State.Readers -> readerSettings.action(ReaderSettings.Action.Forget(reader.tag))
            else -> {}
        }
        return current
    }

    /**
     * Only forwarded while the reader list is shown; the state itself is unchanged.
     */
    private fun reduce(current: State, reader: ViewIntent.ConnectReader): State {
        when (current) {
            is State.Readers -> readerSettings.action(ReaderSettings.Action.ConnectReader)
            else -> {}
        }
        return current
    }

    /**
     * Leaving a reader's detail is handled locally by rebuilding Readers from the saved list,
     * without directPair. In every other state the step back is delegated to ReaderSettings, and
     * the current state is kept until it reports where to go.
     */
    private fun reduce(current: State, intent: ViewIntent.Return) = when (current) {
        is State.ReaderSelected -> State.Readers(current.readers)
        else -> current.also { readerSettings.action(ReaderSettings.Action.Return) }
    }

    /**
     * Forwarded from every state, with no check on the current screen; ReaderSettings decides what
     * Continue means.
     */
    private fun reduce(current: State, intent: ViewIntent.Continue): State {
        readerSettings.action(ReaderSettings.Action.Continue)
        return current
    }

    /**
     * The chosen model is forwarded only while the model picker is shown.
     */
    private fun reduce(current: State, intent: ViewIntent.SelectModel): State {
        when (current) {
            is State.SelectModel -> readerSettings.action(ReaderSettings.Action.SelectModel(intent.model))
            else -> {}
        }
        return current
    }

    /**
     * Bonding can start from a normal scan or a direct pair scan. The device is identified to
     * ReaderSettings only by its address string.
     */
    private fun reduce(current: State, device: ViewIntent.BondDevice): State {
        when (current) {
            is State.Scanning,
            is State.DirectPairScanning -> readerSettings.action(ReaderSettings.Action.BondDevice(device.address))
            else -> {}
        }
        return current
    }

    /**
     * A direct pair failure is reported to ReaderSettings only while direct pair scanning is in
     * progress.
     */
    private fun reduce(current: State, failed: ViewIntent.DirectPairFailed): State {
        when (current) {
            is State.DirectPairScanning -> readerSettings.action(ReaderSettings.Action.DirectPairFailed)
            else -> {}
        }
        return current
    }

    /**
     * Forwarded only from the reader list; the cleared direct pair data comes back with the next
     * Readers state.
     */
    private fun reduce(current: State, pair: ViewIntent.ResetDirectPair): State {
        when (current) {
            is State.Readers -> readerSettings.action(ReaderSettings.Action.ResetDirectPair)
            else -> {}
        }
        return current
    }

    /**
     * Forwarded from every state together with the new direct pair data.
     */
    private fun reduce(current: State, pair: ViewIntent.SwitchToDirectPair): State {
        readerSettings.action(ReaderSettings.Action.SwitchToDirectPair(pair.directPair))
        return current
    }

    /**
     * The user's confirmation is forwarded only while the code is shown in ConfirmCode.
     * ConfirmCodeOnReader does not forward it.
     */
    private fun reduce(current: State, code: ViewIntent.ConfirmCode): State {
        when (current) {
            is State.ConfirmCode -> readerSettings.action(ReaderSettings.Action.ConfirmCode)
            else -> {}
        }
        return current
    }

    /**
     * Info is requested from ReaderSettings only during a normal scan; the Info screen appears
     * once ReaderSettings reports its Info state.
     */
    private fun reduce(current: State, info: ViewIntent.Info): State {
        when (current) {
            is State.Scanning -> readerSettings.action(ReaderSettings.Action.Info)
            else -> {}
        }
        return current
    }

    /**
     * Forwarded from every state; the ConnectWithUsb screen appears only when ReaderSettings
     * reports it.
     */
    private fun reduce(current: State, usb: ViewIntent.ConnectWithUsb): State {
        readerSettings.action(ReaderSettings.Action.ConnectWithUsb)
        return current
    }

    /**
     * Dispatches to the overload for each intent type. The when covers a sealed class and is used
     * as an expression, so adding a ViewIntent subclass will not compile until a branch is added
     * here.
     */
    private fun reduce(current: State, intent: ViewIntent): State = when (intent) {
        is ViewIntent.Start -> reduce(current, intent)
        is ViewIntent.Stop -> reduce(current, intent)
        is ViewIntent.SelectReader -> reduce(current, intent)
        is ViewIntent.ForgetReader -> reduce(current, intent)
        is ViewIntent.ConnectReader -> reduce(current, intent)
        is ViewIntent.Return -> reduce(current, intent)
        is ViewIntent.Continue -> reduce(current, intent)
        is ViewIntent.SelectModel -> reduce(current, intent)
        is ViewIntent.BondDevice -> reduce(current, intent)
        is ViewIntent.ConfirmCode -> reduce(current, intent)
        is ViewIntent.Info -> reduce(current, intent)
        is ViewIntent.ConnectWithUsb -> reduce(current, intent)
        is ViewIntent.DirectPairFailed -> reduce(current, intent)
        is ViewIntent.ResetDirectPair -> reduce(current, intent)
        is ViewIntent.SwitchToDirectPair -> reduce(current, intent)
    }

    /**
     * Intents are not reduced on the caller's thread. They are posted to eventsLoop, so they are
     * ordered with observer callbacks and the forwarding side effects run on that loop.
     */
    override fun intent(intent: ViewIntent) = eventsLoop.post { action(Action.Intent(intent)) }

    /**
     * Maps reported states onto screens. Loading keeps the current screen. Readers keeps an open
     * reader detail: it refreshes the selected reader from the new list by tag, and if that tag
     * has vanished, for example after Forget, it falls back to Readers without directPair. Numeric
     * codes are formatted into strings here.
     */
    private fun reduce(current: State, state: ReaderSettingsState): State = when (state) {
        is ReaderSettingsState.Loading -> current
        is ReaderSettingsState.BluetoothDisabled -> State.BluetoothDisabled
        is ReaderSettingsState.Readers -> if (current is State.ReaderSelected) {
            state.readers.firstOrNull { it.tag == current.reader.tag }?.let {
                State.ReaderSelected(
                    it,
                    state.readers
                )
            } ?: State.Readers(state.readers)
        } else State.Readers(state.readers, state.directPair)
        is ReaderSettingsState.SelectModel -> State.SelectModel(state.availableModels)
        is ReaderSettingsState.PowerOnReader -> State.ShowPowerOnInstructions(state.model)
        is ReaderSettingsState.StartPairingMode -> State.ShowPairingModeInstructions(state.model)
        is ReaderSettingsState.Scanning -> State.Scanning(state.model, state.devices, state.isModelAutoSelected)
        is ReaderSettingsState.DirectPairScanning -> State.DirectPairScanning(state.model, state.devices, state.directPair)
        is ReaderSettingsState.DirectPairFailed -> State.DirectPairFailed(state.directPair)
        is ReaderSettingsState.Bonding -> State.Bonding(state.model, state.device)
        is ReaderSettingsState.AdvertisingStopNeeded -> State.AdvertisingStopNeeded(state.model, state.device)
        is ReaderSettingsState.ConfirmCode -> State.ConfirmCode(state.code.toFormattedCode(), state.model, state.device)
        is ReaderSettingsState.ConfirmCodeOnReader -> State.ConfirmCodeOnReader(
            state.code.toFormattedCode(), state.model, state.device
        )
        is ReaderSettingsState.FinalizingBonding -> State.FinalizingBonding(state.model, state.device)
        is ReaderSettingsState.BondSuccess -> State.BondSuccess(state.tag, state.info)
        is ReaderSettingsState.BondFailed -> State.BondFailed(state.error, state.model, state.device)
        is ReaderSettingsState.Invalid -> State.Invalid
        is ReaderSettingsState.Info -> State.Info(state.model)
        is ReaderSettingsState.ConnectWithUsb -> State.ConnectWithUsb
    }

    // Zero-pads the code to six digits and splits it in two halves separated by a space
    private fun Int.toFormattedCode(): String {
        // For example, 1234 becomes "001234", which splits at index 3 into "001 234". A code
        // longer than six digits is not truncated: 1234567 splits at index 3 into "123 4567".
        val code = toString().padStart(6, '0')
        val first = code.substring(0, code.length / 2)
        val second = code.substring(code.length / 2, code.length)
        return "$first $second"
    }

    /**
     * Every reduction, including one that leaves the state unchanged, is logged with the old
     * state, the new state and the action, using the short toString forms below. Reducers that
     * send commands to ReaderSettings run inside this update.
     */
    private fun action(action: Action) = _state.update { state ->
        reduce(state, action).also { new ->
            Log.readersSettingsViewModel.d("State: $state -> $new Action: $action")
        }
    }

    /**
     * The single reduce entry point. It is internal, so the mapping can be driven directly with a
     * chosen current state and action, without posting to eventsLoop.
     */
    internal fun reduce(current: State, action: Action): State = when (action) {
        is Action.Intent -> reduce(current, action.intent)
        is Action.ReaderSettingsState -> reduce(current, action)
    }

    /**
     * Screen states that the view renders. Each toString returns a short name and leaves out the
     * payload, which keeps the transition log compact; ReaderSelected and BondFailed add the tag
     * or the error.
     */
    sealed class State {
        object Initial : State() {
            override fun toString() = "Initial"
        }

        class Loading(val directPair: DirectPairData? = null) : State() {
            override fun toString() = "Loading"
        }

        object BluetoothDisabled : State() {
            override fun toString() = "BluetoothDisabled"
        }

        /**
         * directPair is set only when the list comes from ReaderSettings outside a reader detail;
         * returning from a detail leaves it null.
         */
        class Readers(val readers: List<CardReaderState>, val directPair: DirectPairData? = null) : State() {
            override fun toString() = "Readers"
        }

        /**
         * Keeps the full list next to the selected reader so that Return can rebuild Readers
         * without asking ReaderSettings again.
         */
        class ReaderSelected(val reader: CardReaderState, val readers: List<CardReaderState>) : State() {
            override fun toString() = "ReaderInfo[${reader.tag}]"
        }

        class SelectModel(val availableModels: List<AvailableModel>) : State() {
            override fun toString() = "SelectModel"
        }

        class ShowPowerOnInstructions(val model: ReaderModel) : State() {
            override fun toString() = "ShowPowerOnInstructions"
        }

        class ShowPairingModeInstructions(val model: ReaderModel) : State() {
            override fun toString() = "ShowPairingModeInstructions"
        }

        /**
         * devices holds only powered-on devices, because the observer filters them before this
         * state is built.
         */
        class Scanning(val model: ReaderModel, val devices: List<Device>, val isModelAutoSelected: Boolean) : State() {
            override fun toString() = "Scanning"
        }

        class DirectPairScanning(val model: ReaderModel, val devices: List<Device>, val directPair: DirectPairData) :
            State() {
            override fun toString() = "DirectPairScanning"
        }

        class DirectPairFailed(val directPair: DirectPairData) : State() {
            override fun toString() = "DirectPairFailed"
        }

        class Bonding(val model: ReaderModel, val device: Device) : State() {
            override fun toString() = "Bonding"
        }

        class AdvertisingStopNeeded(val model: ReaderModel, val device: Device) : State() {
            override fun toString() = "AdvertisingStopNeeded"
        }

        /**
         * code is already formatted as two space-separated halves, ready to display.
         */
        class ConfirmCode(val code: String, val model: ReaderModel, val device: Device) : State() {
            override fun toString() = "ConfirmCode"
        }

        class ConfirmCodeOnReader(val code: String, val model: ReaderModel, val device: Device) : State() {
            override fun toString() = "ConfirmCodeOnReader"
        }

        class FinalizingBonding(val model: ReaderModel, val device: Device) : State() {
            override fun toString() = "FinalizingBonding"
        }

        class BondSuccess(val tag: String, val info: CardReaderInfo) : State() {
            override fun toString() = "BondSuccess"
        }

        /**
         * Keeps the model and the device together with the error.
         */
        class BondFailed(val error: ReaderBonder.Error, val model: ReaderModel, val device: Device) : State() {
            override fun toString() = "BondFailed[$error]"
        }

        class Info(val model: ReaderModel) : State() {
            override fun toString() = "Info"
        }

        object ConnectWithUsb : State() {
            override fun toString() = "ConnectWithUsb"
        }

        /**
         * Terminal state. Reaching it removes the observer and stops ReaderSettings through
         * mutate.
         */
        object Invalid : State() {
            override fun toString() = "Invalid"
        }
    }

    /**
     * Everything the view can ask for. Each intent is wrapped in Action.Intent and reduced on
     * eventsLoop.
     */
    sealed class ViewIntent {
        class Start(val directPair: DirectPairData? = null) : ViewIntent() {
            override fun toString() = "Start"
        }

        object Stop : ViewIntent() {
            override fun toString() = "Stop"
        }

        class SelectReader(val tag: String) : ViewIntent() {
            override fun toString() = "SelectReader[$tag]"
        }

        class ForgetReader(val tag: String) : ViewIntent() {
            override fun toString() = "ForgetReader[$tag]"
        }

        object ConnectReader : ViewIntent() {
            override fun toString() = "ConnectReader"
        }

        object Return : ViewIntent() {
            override fun toString() = "Return"
        }

        object Continue : ViewIntent() {
            override fun toString() = "Continue"
        }

        class SelectModel(val model: ReaderModel) : ViewIntent() {
            override fun toString() = "SelectModel[$model]"
        }

        /**
         * address identifies the scanned device that is sent to ReaderSettings for bonding.
         */
        class BondDevice(val address: String) : ViewIntent() {
            override fun toString() = "BondDevice[$address]"
        }

        object ConfirmCode : ViewIntent() {
            override fun toString() = "ConfirmCode"
        }

        object Info : ViewIntent() {
            override fun toString() = "Info"
        }

        object ConnectWithUsb : ViewIntent() {
            override fun toString() = "ConnectWithUsb"
        }

        object DirectPairFailed : ViewIntent() {
            override fun toString() = "DirectPairFailed"
        }

        object ResetDirectPair : ViewIntent() {
            override fun toString() = "ResetDirectPair"
        }

        class SwitchToDirectPair(val directPair: DirectPairData) : ViewIntent() {
            override fun toString() = "SwitchToDirectPair[$directPair]"
        }
    }

    /**
     * The two inputs of the reducer: intents from the view, and states reported by ReaderSettings,
     * translated by the observer.
     */
    sealed class Action {
        class Intent(val intent: ViewIntent) : Action() {
            override fun toString() = "Intent[$intent]"
        }

        /**
         * One case for each screen-relevant ReaderSettings state. PowerOnReader and
         * StartPairingMode log under the names of the screen states they turn into.
         */
        sealed class ReaderSettingsState : Action() {
            object Loading : ReaderSettingsState() {
                override fun toString() = "Loading"
            }

            object BluetoothDisabled : ReaderSettingsState() {
                override fun toString() = "BluetoothDisabled"
            }

            class Readers(val readers: List<CardReaderState>, val directPair: DirectPairData? = null) :
                ReaderSettingsState() {
                override fun toString() = "Readers"
            }

            class SelectModel(val availableModels: List<AvailableModel>) : ReaderSettingsState() {
                override fun toString() = "SelectModel"
            }

            class PowerOnReader(val model: ReaderModel) : ReaderSettingsState() {
                override fun toString() = "ShowPowerOnInstructions"
            }

            class StartPairingMode(val model: ReaderModel) : ReaderSettingsState() {
                override fun toString() = "ShowPairingModeInstructions"
            }

            class Scanning(val model: ReaderModel, val devices: List<Device>, val isModelAutoSelected: Boolean) :
                ReaderSettingsState() {
                override fun toString() = "Scanning"
            }

            class DirectPairScanning(val model: ReaderModel, val devices: List<Device>, val directPair: DirectPairData) :
                ReaderSettingsState() {
                override fun toString() = "DirectPairScanning"
            }

            class DirectPairFailed(val directPair: DirectPairData) : ReaderSettingsState() {
                override fun toString() = "DirectPairFailed"
            }

            class Bonding(val model: ReaderModel, val device: Device) : ReaderSettingsState() {
                override fun toString() = "Bonding"
            }

            class AdvertisingStopNeeded(val model: ReaderModel, val device: Device) : ReaderSettingsState() {
                override fun toString() = "AdvertisingStopNeeded"
            }

            /**
             * code is the raw integer from ReaderSettings; it is zero-padded and split only when
             * reduced into State.ConfirmCode.
             */
            class ConfirmCode(val code: Int, val model: ReaderModel, val device: Device) : ReaderSettingsState() {
                override fun toString() = "ConfirmCode"
            }

            class ConfirmCodeOnReader(val code: Int, val model: ReaderModel, val device: Device) : ReaderSettingsState() {
                override fun toString() = "ConfirmCodeOnReader"
            }

            class FinalizingBonding(val model: ReaderModel, val device: Device) : ReaderSettingsState() {
                override fun toString() = "FinalizingBonding"
            }

            class BondSuccess(val tag: String, val info: CardReaderInfo) : ReaderSettingsState() {
                override fun toString() = "BondSuccess"
            }

            class BondFailed(val error: ReaderBonder.Error, val model: ReaderModel, val device: Device) :
                ReaderSettingsState() {
                override fun toString() = "BondFailed[$error]"
            }

            class Info(val model: ReaderModel) : ReaderSettingsState() {
                override fun toString() = "Info"
            }

            object ConnectWithUsb : ReaderSettingsState() {
                override fun toString() = "ConnectWithUsb"
            }

            object Invalid : ReaderSettingsState() {
                override fun toString() = "Invalid"
            }
        }
    }
}

/**
 * Logger tagged with the class name. It is created lazily, on first use, and shared by every
 * instance.
 */
val Log.Companion.readersSettingsViewModel: Log by lazy { Log.get("ReadersSettingsViewModel") }
