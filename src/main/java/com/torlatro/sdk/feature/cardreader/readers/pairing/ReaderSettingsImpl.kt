/*
 * Runs the card-reader pairing flow as a state machine. Every action, whether posted from outside
 * through action or raised by a helper's observer, is folded by reduce into a new State. Each
 * State subtype can own one helper: the readers-info loader, the model picker, the scanner or the
 * bonder, or, in CheckingBondStatus, the readers manager. The mutate callback, handed to
 * MutableState.create, compares the helper held by the old and new state. It stops and detaches
 * the one that went away, attaches and starts the one that appeared, then reports the transition.
 * The reducers never start or stop helpers themselves; they only build them through the factories
 * and forward user requests to the helper they hold.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.Action
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.Action.*
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State
import java.util.UUID

/**
 * The factories return new helper instances, and a reducer calls one each time it enters a state
 * that needs a fresh helper. The eventsLoop both runs posted actions and is passed to every
 * addObserver call in the mutate helpers.
 */
internal class ReaderSettingsImpl(id: UUID, private val readersManager: ReadersManager, private val reporter: ReaderConnectorAnalyticsReporter, private val readersInfoLoaderFactory: () -> ReadersInfoLoader, private val readerModelPickerFactory: () -> ReaderModelPicker, private val readerScannerFactory: (ReaderModel) -> ReaderScanner, private val readerBonderFactory: (ReaderModel, Device) -> ReaderBonder, private val eventsLoop: EventsLoop) : ReaderSettings {
    /**
     * The logger is keyed by the constructor id, which is used nowhere else, so log lines from
     * concurrent settings instances can be told apart.
     */
    private val logger = Log.readerSettings.get(id.toString())

    /**
     * The state starts as Initial; nothing is loaded until a Start action arrives. Passing
     * ::mutate ties helper lifetimes to state changes instead of to the reducers.
     */
    override val state: MutableState<State> = MutableState.create(State.Initial, ::mutate)

    /**
     * Each observer wraps a helper's new state in the matching *StateChanged action and calls
     * actionInternal directly, without posting. These observers are only registered with
     * eventsLoop as the delivery argument.
     */
    private val readersInfoObserver = object : StateObserver<ReadersInfoLoader.State> {
        override fun onNext(state: ReadersInfoLoader.State) = actionInternal(Action.ReadersInfoLoaderStateChanged(state))
    }
    private val readerModelPickerObserver = object : StateObserver<ReaderModelPicker.State> {
        override fun onNext(state: ReaderModelPicker.State) = actionInternal(Action.ReaderModelPickerStateChanged(state))
    }
    private val readersScannerObserver = object : StateObserver<ReaderScanner.State> {
        override fun onNext(state: ReaderScanner.State) = actionInternal(Action.ReaderScannerStateChanged(state))
    }
    private val readerBonderObserver = object : StateObserver<ReaderBonder.State> {
        override fun onNext(state: ReaderBonder.State) = actionInternal(Action.ReaderBonderStateChanged(state))
    }
    private val readersManagerObserver = object : StateObserver<ReadersManager.State> {
        override fun onNext(state: ReadersManager.State) = actionInternal(Action.ReadersManagerStateChanged(state))
    }

    /**
     * Invalid is terminal: it returns itself for every action, and it owns no helper, so entering
     * it stops whatever helper the previous state held.
     */
    private fun State.Invalid.reduce(action: Action): State = this

    /**
     * Start creates the first loader and carries the optional directPair. invalidateIfEmpty is
     * false here, so an empty reader list leads on into pairing rather than ending the flow.
     */
    private fun State.Initial.reduce(action: Action): State = when (action) {
        is Start                                                                                   -> State.Loading(invalidateIfEmpty = false, readersInfoLoader = readersInfoLoaderFactory(), directPair = action.directPair)
        is Stop, is Return                                                                         -> State.Invalid
        else -> this
    }

    /**
     * Loading waits only on the readers-info loader. The loader's transient states (Initial,
     * Loading, Forgetting) keep this state, and every other action except Stop or Return is
     * ignored.
     */
    private fun State.Loading.reduce(action: Action): State = when (action) {
        is Stop, is Return    -> State.Invalid

        is ReadersInfoLoaderStateChanged ->
            when (val state = action.state) {
                is ReadersInfoLoader.State.Initial, is ReadersInfoLoader.State.Loading,
                is ReadersInfoLoader.State.Forgetting -> this
                is ReadersInfoLoader.State.Empty      -> when {
                    // This flag is set to true only when Return leaves SelectModel. If there are
                    // no stored readers to go back to, the flow ends in Invalid instead of showing
                    // model selection again.
                    invalidateIfEmpty     -> State.Invalid
                    // A direct pair with no Bluetooth address must first be found by scanning. One
                    // with an address goes straight to the bond check, using a Device built by
                    // toDevice.
                    directPair != null    -> when (directPair.bluetoothAddress) {
                        // The device list starts empty; it is filled by later
                        // ReaderScannerStateChanged actions from the new scanner, which mutate
                        // starts.
                        null -> State.DirectPairScanning(model = directPair.model, devices = emptyList(), directPair = directPair, readerScanner = readerScannerFactory(directPair.model))
                        else -> State.CheckingBondStatus(model = directPair.model, device = directPair.toDevice(directPair.bluetoothAddress), isModelAutoSelected = false, directlyPairType = directPair.type)
                    }
                    else                  -> State.LoadingModels(readerModelPicker = readerModelPickerFactory())
                }
                is ReadersInfoLoader.State.Readers    -> State.Readers(readers = state.readers, readersInfoLoader = readersInfoLoader, directPair = directPair)
                is ReadersInfoLoader.State.Failed     -> State.Invalid
                is ReadersInfoLoader.State.BluetoothDisabled -> State.BluetoothDisabled(this)
            }

        else  -> this
    }

    /**
     * Stop always ends the flow. Any other action is reduced by the wrapped state, and its result
     * replaces the wrapper. An action the wrapped state ignores returns that wrapped state itself,
     * so the wrapper is dropped on the next action of any kind. The helpers survive this because
     * the *OrNull functions look through the wrapper to the same instances.
     */
    private fun State.BluetoothDisabled.reduce(action: Action): State = when (action) {
        is Stop -> State.Invalid
        else -> nextState.reduce(action)
    }

    /**
     * Readers keeps the loader that produced the list, so the loader keeps running and a later
     * reload, for example after Forget, arrives as ReadersInfoLoaderStateChanged.
     */
    private fun State.Readers.reduce(action: Action): State = when (action) {
        is Stop, is Return  -> State.Invalid

        is Forget           -> {
            // Forget changes nothing here; the loader's resulting state (Forgetting, then Readers
            // or Empty) drives the next transition.
            readersInfoLoader.action(ReadersInfoLoader.Action.Forget(action.tag))
            this
        }

        is ConnectReader    -> {
            // Leaving Readers drops the loader (the new state holds none), so mutate stops it and
            // starts the new picker.
            State.LoadingModels(readerModelPicker = readerModelPickerFactory())
        }

        is ResetDirectPair  -> State.Readers(readers = readers, readersInfoLoader = readersInfoLoader, directPair = null)

        is ReadersInfoLoaderStateChanged ->
            when (val state = action.state) {
                is ReadersInfoLoader.State.Initial, is ReadersInfoLoader.State.Loading,
                is ReadersInfoLoader.State.Forgetting -> this
                is ReadersInfoLoader.State.Empty      -> when {
                    // This is the same empty-list handling as in Loading, but without the
                    // invalidateIfEmpty check. Forgetting the last reader therefore leads on into
                    // pairing.
                    directPair != null -> when (directPair.bluetoothAddress) {
                        null -> State.DirectPairScanning(model = directPair.model, devices = emptyList(), directPair = directPair, readerScanner = readerScannerFactory(directPair.model))
                        else -> State.CheckingBondStatus(model = directPair.model, device = directPair.toDevice(directPair.bluetoothAddress), isModelAutoSelected = false, directlyPairType = directPair.type)
                    }
                    else               -> State.LoadingModels(readerModelPicker = readerModelPickerFactory())
                }
                is ReadersInfoLoader.State.Readers    -> State.Readers(readers = state.readers, readersInfoLoader = readersInfoLoader, directPair = directPair)
                is ReadersInfoLoader.State.Failed     -> State.Invalid
                is ReadersInfoLoader.State.BluetoothDisabled -> State.BluetoothDisabled(this)
            }

        else -> this
    }

    /**
     * The picker may skip selection, for example when only one model fits. In that case its Done
     * state carries selectionSkipped, which becomes isModelAutoSelected and later decides where
     * Return goes.
     */
    private fun State.LoadingModels.reduce(action: Action): State = when (action) {
        is Stop, is Return  -> State.Invalid

        is ReaderModelPickerStateChanged ->
            when (val state = action.state) {
                is ReaderModelPicker.State.Initial, is ReaderModelPicker.State.Loading -> this
                is ReaderModelPicker.State.SelectModel                                 -> State.SelectModel(availableModels = state.availableModels, readerModelPicker = readerModelPicker)
                is ReaderModelPicker.State.Done                                        ->
                    when {
                        // Example: DatecsV1 needs setup, so it goes to PowerOnReader. DatecsV2 and
                        // DatecsV3 go straight to Scanning with a fresh scanner.
                        state.model.isSetupRequired -> State.PowerOnReader(model = state.model, isModelAutoSelected = state.selectionSkipped)
                        else                        -> State.Scanning(model = state.model, devices = emptyList(), isModelAutoSelected = state.selectionSkipped, readerScanner = readerScannerFactory(state.model))
                    }

                is ReaderModelPicker.State.Failed                                      -> State.Invalid
            }

        else -> this
    }

    /**
     * SelectModel reuses the picker that published the choices, so Select reaches the same
     * instance. Its Done state is then handled here exactly as in LoadingModels.
     */
    private fun State.SelectModel.reduce(action: Action): State = when (action) {
        is Stop              -> State.Invalid

        is Return            -> State.Loading(invalidateIfEmpty = true, readersInfoLoader = readersInfoLoaderFactory())

        is SelectModel       -> {
            // The chosen model is not applied here; the picker answers with Done, which arrives as
            // ReaderModelPickerStateChanged.
            readerModelPicker.action(ReaderModelPicker.Action.Select(action.model))
            this
        }

        is ReaderModelPickerStateChanged ->
            when (val state = action.state) {
                is ReaderModelPicker.State.Initial, is ReaderModelPicker.State.Loading -> this
                is ReaderModelPicker.State.SelectModel                                 -> State.SelectModel(availableModels = state.availableModels, readerModelPicker = readerModelPicker)
                is ReaderModelPicker.State.Done                                        ->
                    when {
                        state.model.isSetupRequired -> State.PowerOnReader(model = state.model, isModelAutoSelected = state.selectionSkipped)
                        else                        -> State.Scanning(model = state.model, devices = emptyList(), isModelAutoSelected = state.selectionSkipped, readerScanner = readerScannerFactory(state.model))
                    }

                is ReaderModelPicker.State.Failed                                      -> State.Invalid
            }

        is SwitchToDirectPair -> State.Loading(invalidateIfEmpty = false, readersInfoLoader = readersInfoLoaderFactory(), directPair = action.directPair)
        else -> this
    }

    /**
     * PowerOnReader and StartPairingMode hold no helper, so entering them from LoadingModels or
     * SelectModel stops the picker.
     */
    private fun State.PowerOnReader.reduce(action: Action): State = when (action) {
        is Stop      -> State.Invalid

        is Return    -> when {
            // When the model was auto-selected there is no selection screen to go back to, so
            // Return ends the flow. Otherwise a new picker reloads the model list.
            isModelAutoSelected -> State.Invalid
            else                -> State.LoadingModels(readerModelPicker = readerModelPickerFactory())
        }

        is Continue  -> State.StartPairingMode(model = model, isModelAutoSelected = isModelAutoSelected)

        else -> this
    }

    /**
     * StartPairingMode sits between PowerOnReader and scanning: Return steps back one screen, and
     * Continue creates the scanner.
     */
    private fun State.StartPairingMode.reduce(action: Action): State = when (action) {
        is Stop      -> State.Invalid
        is Return    -> State.PowerOnReader(model = model, isModelAutoSelected = isModelAutoSelected)
        is Continue  -> State.Scanning(model = model, devices = emptyList(), isModelAutoSelected = isModelAutoSelected, readerScanner = readerScannerFactory(model))
        else -> this
    }

    /**
     * This state handles a direct pair without an address. The scanner finds the device, and
     * Return ends the flow rather than falling back to normal pairing.
     */
    private fun State.DirectPairScanning.reduce(action: Action): State = when (action) {
        is Stop       -> State.Invalid

        is Return     -> State.Invalid

        is BondDevice -> {
            // The scanner answers a selection with Done, which moves on to CheckingBondStatus with
            // the device it reports.
            readerScanner.action(ReaderScanner.Action.Select(action.address))
            this
        }

        is DirectPairFailed -> State.DirectPairFailed(directPair = directPair)
        is ReaderScannerStateChanged ->
            when (val state = action.state) {
                is ReaderScanner.State.Initial, is ReaderScanner.State.InitializingScanner, is ReaderScanner.State.StoppingScanner -> this
                is ReaderScanner.State.Scanning                                     ->
                    State.DirectPairScanning(model = model, devices = state.devices, directPair = directPair, readerScanner = readerScanner)

                is ReaderScanner.State.Done                                         ->
                    State.CheckingBondStatus(model = directPair.model, device = state.device, isModelAutoSelected = false, directlyPairType = directPair.type)

                is ReaderScanner.State.Failed -> State.DirectPairScanning(
                    model = model, devices = emptyList(), directPair = directPair,
                    readerScanner = readerScannerFactory(model)
                )

                is ReaderScanner.State.BluetoothDisabled -> State.BluetoothDisabled(this)
            }

        else -> this
    }

    /**
     * Both Return and Continue fall back to ordinary scanning for the direct-pair model.
     * isModelAutoSelected is false, so a later Return from Scanning goes to Loading, or to
     * StartPairingMode for a model that needs setup, rather than ending the flow.
     */
    private fun State.DirectPairFailed.reduce(action: Action): State = when (action) {
        is Stop -> State.Invalid

        is Return, is Continue -> State.Scanning(
            model = directPair.model, devices = emptyList(), isModelAutoSelected = false,
            readerScanner = readerScannerFactory(directPair.model)
        )

        else -> this
    }

    /**
     * Scanning keeps one scanner while it succeeds. Each Scanning update copies that scanner into
     * the new state, so mutate's identity check leaves it running. A Failed update swaps in a new
     * instance, which makes mutate stop the old scanner and start the new one.
     */
    private fun State.Scanning.reduce(action: Action): State = when (action) {
        is Stop       -> State.Invalid

        is Return     -> when {
            // The setup check comes first. Example: an auto-selected DatecsV1 returns to
            // StartPairingMode; an auto-selected DatecsV2 ends in Invalid; a user-picked DatecsV2
            // reloads the reader list.
            model.isSetupRequired -> State.StartPairingMode(model = model, isModelAutoSelected = isModelAutoSelected)
            isModelAutoSelected   -> State.Invalid
            else                  -> State.Loading(invalidateIfEmpty = false, readersInfoLoader = readersInfoLoaderFactory())
        }

        is BondDevice -> {
            readerScanner.action(ReaderScanner.Action.Select(action.address))
            this
        }

        is ReaderScannerStateChanged ->
            when (val state = action.state) {
                is ReaderScanner.State.Initial, is ReaderScanner.State.InitializingScanner, is ReaderScanner.State.StoppingScanner -> this
                is ReaderScanner.State.Scanning                                     ->
                    State.Scanning(model = model, devices = state.devices, isModelAutoSelected = isModelAutoSelected, readerScanner = readerScanner)
                is ReaderScanner.State.Done                                         ->
                    State.CheckingBondStatus(model = model, device = state.device, isModelAutoSelected = isModelAutoSelected, directlyPairType = null)

                is ReaderScanner.State.Failed ->
                    State.Scanning(model = model, devices = emptyList(), isModelAutoSelected = isModelAutoSelected, readerScanner = readerScannerFactory(model))

                is ReaderScanner.State.BluetoothDisabled -> State.BluetoothDisabled(this)
            }

        is Info             ->
            when (isModelAutoSelected) {
                // Info is shown only for an auto-selected model. Otherwise the action reopens
                // model selection with an empty list and a new picker, whose own states then fill
                // in the models.
                true  -> State.Info(model = model, isModelAutoSelected = isModelAutoSelected)
                false -> State.SelectModel(availableModels = emptyList(), readerModelPicker = readerModelPickerFactory())
            }

        is ConnectWithUsb   -> State.ConnectWithUsb(model = model, isModelAutoSelected = isModelAutoSelected)
        is SwitchToDirectPair -> State.Loading(invalidateIfEmpty = false, readersInfoLoader = readersInfoLoaderFactory(), directPair = action.directPair)
        else -> this
    }

    /**
     * This is the only state that owns the readers manager, so mutate attaches the manager
     * observer on entry and detaches it on exit. Its reply decides whether bonding is needed at
     * all.
     */
    private fun State.CheckingBondStatus.reduce(action: Action): State = when (action) {
        is Stop                    -> State.Invalid

        is Return                  -> State.Scanning(
            model = model, devices = emptyList(), isModelAutoSelected = isModelAutoSelected,
            readerScanner = readerScannerFactory(model)
        )

        is ReadersManagerStateChanged -> when (val readersManagerState = action.state) {
            is ReadersManager.State.HasReaders -> {
                // A device counts as already paired when a manager reader's tag equals the
                // device's Bluetooth address.
                val readerState = readersManagerState.readers.find { state -> state.tag == device.address }
                // An already-known reader skips bonding and reports success with the stored tag
                // and info. Any other device gets a new bonder, which mutate starts.
                if (readerState != null) {
                    State.BondSuccess(tag = readerState.tag, info = readerState.info, directlyPairType = directlyPairType)
                } else {
                    State.Bonding(
                        model = model, device = device, isModelAutoSelected = isModelAutoSelected, directlyPairType = directlyPairType,
                        readerBonder = readerBonderFactory(model, device)
                    )
                }
            }

            is ReadersManager.State.Empty      ->
                State.Bonding(
                    model = model, device = device, isModelAutoSelected = isModelAutoSelected, directlyPairType = directlyPairType,
                    readerBonder = readerBonderFactory(model, device)
                )

            else                               -> State.Invalid
        }

        else -> this
    }

    /**
     * Every bonding state passes the same readerBonder into the next one, and mutate only reacts
     * to null changes, so one bonder runs through Bonding, AdvertisingStopNeeded, ConfirmCode,
     * ConfirmCodeOnReader and FinalizingBonding. Return drops it, and mutate stops it.
     */
    private fun State.Bonding.reduce(action: Action): State = when (action) {
        is Stop -> State.Invalid

        is Return -> State.Scanning(
            model = model, devices = emptyList(), isModelAutoSelected = isModelAutoSelected,
            readerScanner = readerScannerFactory(model)
        )

        is ReaderBonderStateChanged -> onBondingOngoing(
            default = this, model = model, device = device, readerBonder = readerBonder,
            isModelAutoSelected = isModelAutoSelected, directlyPairType = directlyPairType, state = action.state
        )

        else -> this
    }

    /**
     * The bonder is waiting for the user to stop the reader's advertising. Continue tells it to go
     * on, and the bonder's next state moves the flow.
     */
    private fun State.AdvertisingStopNeeded.reduce(action: Action): State = when (action) {
        is Stop -> State.Invalid

        is Return -> State.Scanning(
            model = model, devices = emptyList(), isModelAutoSelected = isModelAutoSelected,
            readerScanner = readerScannerFactory(model)
        )

        is Continue -> {
            // This state is kept until the bonder publishes its next state.
            readerBonder.action(ReaderBonder.Action.ContinueBonding)
            this
        }

        is ReaderBonderStateChanged -> onBondingOngoing(
            default = this, model = model, device = device, readerBonder = readerBonder,
            isModelAutoSelected = isModelAutoSelected, directlyPairType = directlyPairType, state = action.state
        )

        else -> this
    }

    /**
     * The Action.ConfirmCode case forwards the user's confirmation of the displayed code to the
     * bonder; the bonder's next state moves the flow.
     */
    private fun State.ConfirmCode.reduce(action: Action): State = when (action) {
        is Stop -> State.Invalid

        is Return -> State.Scanning(
            model = model, devices = emptyList(), isModelAutoSelected = isModelAutoSelected,
            readerScanner = readerScannerFactory(model)
        )

        is ConfirmCode -> {
            readerBonder.action(ReaderBonder.Action.ConfirmCode)
            this
        }

        is ReaderBonderStateChanged -> onBondingOngoing(
            default = this, model = model, device = device, readerBonder = readerBonder,
            isModelAutoSelected = isModelAutoSelected, directlyPairType = directlyPairType, state = action.state
        )

        else -> this
    }

    /**
     * The code is confirmed on the reader itself, so this state accepts no confirmation action and
     * only follows the bonder's states.
     */
    private fun State.ConfirmCodeOnReader.reduce(action: Action): State = when (action) {
        is Stop -> State.Invalid

        is Return -> State.Scanning(
            model = model, devices = emptyList(), isModelAutoSelected = isModelAutoSelected,
            readerScanner = readerScannerFactory(model)
        )

        is ReaderBonderStateChanged -> onBondingOngoing(
            default = this, model = model, device = device, readerBonder = readerBonder,
            isModelAutoSelected = isModelAutoSelected, directlyPairType = directlyPairType, state = action.state
        )

        else -> this
    }

    /**
     * FinalizingBonding only waits for the bonder's Done or Failed state, which onBondingOngoing
     * maps to BondSuccess or BondFailed.
     */
    private fun State.FinalizingBonding.reduce(action: Action): State = when (action) {
        is Stop -> State.Invalid

        is Return -> State.Scanning(
            model = model, devices = emptyList(), isModelAutoSelected = isModelAutoSelected,
            readerScanner = readerScannerFactory(model)
        )

        is ReaderBonderStateChanged -> onBondingOngoing(
            default = this, model = model, device = device, readerBonder = readerBonder,
            isModelAutoSelected = isModelAutoSelected, directlyPairType = directlyPairType, state = action.state
        )

        else -> this
    }

    /**
     * Both actions reload the stored readers with a new loader, so the newly bonded reader shows
     * up in the list.
     */
    private fun State.BondSuccess.reduce(action: Action): State = when (action) {
        is Stop     -> State.Invalid

        is Return   -> State.Loading(invalidateIfEmpty = false, readersInfoLoader = readersInfoLoaderFactory())

        is Continue -> State.Loading(invalidateIfEmpty = false, readersInfoLoader = readersInfoLoaderFactory())

        else -> this
    }

    /**
     * BondFailed holds no bonder. Both Return and Continue restart scanning with a new scanner for
     * the same model.
     */
    private fun State.BondFailed.reduce(action: Action): State = when (action) {
        is Stop     -> State.Invalid

        is Return   -> State.Scanning(
            model = model, devices = emptyList(), isModelAutoSelected = isModelAutoSelected,
            readerScanner = readerScannerFactory(model)
        )

        is Continue -> State.Scanning(model = model, devices = emptyList(), isModelAutoSelected = isModelAutoSelected, readerScanner = readerScannerFactory(model))

        else -> this
    }

    /**
     * Info returns to scanning with a new scanner whichever way it is left.
     */
    private fun State.Info.reduce(action: Action): State = when (action) {
        is Stop   -> State.Invalid

        is Return -> State.Scanning(model = model, devices = emptyList(), isModelAutoSelected = isModelAutoSelected, readerScanner = readerScannerFactory(model))

        is Continue -> State.Scanning(model = model, devices = emptyList(), isModelAutoSelected = isModelAutoSelected, readerScanner = readerScannerFactory(model))

        else -> this
    }

    /**
     * As in Info, Return and Continue restart scanning. SwitchToDirectPair restarts from Loading
     * carrying the direct-pair data.
     */
    private fun State.ConnectWithUsb.reduce(action: Action): State = when (action) {
        is Stop   -> State.Invalid

        is Return -> State.Scanning(model = model, devices = emptyList(), isModelAutoSelected = isModelAutoSelected, readerScanner = readerScannerFactory(model))

        is Continue -> State.Scanning(model = model, devices = emptyList(), isModelAutoSelected = isModelAutoSelected, readerScanner = readerScannerFactory(model))

        is SwitchToDirectPair -> State.Loading(invalidateIfEmpty = false, readersInfoLoader = readersInfoLoaderFactory(), directPair = action.directPair)

        else -> this
    }

    /**
     * This dispatches on the runtime subtype to the matching private reducer. The when is
     * exhaustive without else, so adding a State subtype fails to compile until a reducer is
     * listed here.
     */
    internal fun State.reduce(action: Action): State = when (this) {
        is State.Initial                  -> reduce(action)
        is State.AdvertisingStopNeeded    -> reduce(action)
        is State.BluetoothDisabled        -> reduce(action)
        is State.Bonding                  -> reduce(action)
        is State.BondSuccess              -> reduce(action)
        is State.BondFailed               -> reduce(action)
        is State.ConfirmCode              -> reduce(action)
        is State.ConfirmCodeOnReader      -> reduce(action)
        is State.Info                     -> reduce(action)
        is State.ConnectWithUsb           -> reduce(action)
        is State.FinalizingBonding        -> reduce(action)
        is State.CheckingBondStatus       -> reduce(action)
        is State.DirectPairFailed         -> reduce(action)
        is State.DirectPairScanning       -> reduce(action)
        is State.Invalid                  -> reduce(action)
        is State.LoadingModels            -> reduce(action)
        is State.Loading                  -> reduce(action)
        is State.PowerOnReader            -> reduce(action)
        is State.Readers                  -> reduce(action)
        is State.Scanning                 -> reduce(action)
        is State.SelectModel              -> reduce(action)
        is State.StartPairingMode         -> reduce(action)
    }

    /**
     * The whole reduction runs inside state.update, and the log line records the previous state,
     * the result and the action.
     */
    private fun actionInternal(action: Action) {
        state.update { state -> state.reduce(action).also { logger.d("State: $state -> $it. Action: $action") } }
    }

    /**
     * External callers always go through the events loop. The observers call actionInternal
     * directly because they are registered with eventsLoop.
     */
    override fun action(action: Action) {
        eventsLoop.post { actionInternal(action) }
    }

    /**
     * Reading this for DatecsTouchV1 throws AssertionError out of whichever reducer asked. That
     * model therefore must not reach LoadingModels, SelectModel or Scanning's Return.
     */
    private val ReaderModel.isSetupRequired
        get() = when (this) {
            ReaderModel.DatecsV1      -> true
            ReaderModel.DatecsV2      -> false
            ReaderModel.DatecsV3      -> false
            ReaderModel.DatecsTouchV1 -> throw AssertionError()
        }

    /**
     * The bonder, picker and loader helpers react only when one side is null. Two different
     * non-null instances, or the same instance carried between states, cause no start or stop.
     */
    private fun mutateReaderBonder(old: ReaderBonder?, new: ReaderBonder?) {
        // The observer is detached before Stop is sent, so whatever the helper publishes in reply
        // to Stop is not fed back as an action.
        if (old != null && new == null) {
            old.state.removeObserver(readerBonderObserver)
            old.action(ReaderBonder.Action.Stop)
        }

        // The observer is attached before Start, so the first state the helper publishes after
        // starting is seen.
        if (old == null && new != null) {
            new.state.addObserver(readerBonderObserver, eventsLoop)
            new.action(ReaderBonder.Action.Start)
        }
    }

    /**
     * The picker follows the same null-only rule: it keeps running from LoadingModels into
     * SelectModel because both states hold the same instance.
     */
    private fun mutateReaderModelPicker(old: ReaderModelPicker?, new: ReaderModelPicker?) {
        if (old != null && new == null) {
            old.state.removeObserver(readerModelPickerObserver)
            old.action(ReaderModelPicker.Action.Stop)
        }

        if (old == null && new != null) {
            new.state.addObserver(readerModelPickerObserver, eventsLoop)
            new.action(ReaderModelPicker.Action.Start)
        }
    }

    /**
     * Unlike the others, the scanner is compared by identity. A Failed scan replaces the instance
     * while both states hold one, and this stops the old scanner and starts the new one.
     */
    private fun mutateReaderScanner(old: ReaderScanner?, new: ReaderScanner?) {
        // Example: Scanning(scanner A) followed by Scanning(scanner B) stops A here. Scanning(A)
        // followed by Scanning(A) with new devices does nothing.
        if (old != null && (new == null || old !== new)) {
            old.state.removeObserver(readersScannerObserver)
            old.action(ReaderScanner.Action.Stop)
        }

        if (new != null && (old == null || old !== new)) {
            new.state.addObserver(readersScannerObserver, eventsLoop)
            new.action(ReaderScanner.Action.Start)
        }
    }

    /**
     * The loader stays alive from Loading into Readers, because both hold the same instance, until
     * a state holding no loader is reached.
     */
    private fun mutateReadersInfoLoader(old: ReadersInfoLoader?, new: ReadersInfoLoader?) {
        if (old != null && new == null) {
            old.state.removeObserver(readersInfoObserver)
            old.action(ReadersInfoLoader.Action.Stop)
        }

        if (old == null && new != null) {
            new.state.addObserver(readersInfoObserver, eventsLoop)
            new.action(ReadersInfoLoader.Action.Start)
        }
    }

    /**
     * The readers manager is shared and is not owned by this class, so only the observer is added
     * and removed; no Start or Stop is sent.
     */
    private fun mutateReadersManager(old: ReadersManager?, new: ReadersManager?) {
        if (old != null && new == null) {
            old.state.removeObserver(readersManagerObserver)
        }

        if (old == null && new != null) {
            new.state.addObserver(readersManagerObserver, eventsLoop)
        }
    }

    /**
     * This maps a bonder state onto the matching settings state, carrying the same bonder and
     * pairing details forward. Any bonder state not listed returns default, which is the calling
     * state unchanged.
     */
    private fun onBondingOngoing(default: State, model: ReaderModel, device: Device, readerBonder: ReaderBonder, isModelAutoSelected: Boolean, directlyPairType: DirectPairType?, state: ReaderBonder.State): State =
        when (state) {
            is ReaderBonder.State.Connecting         ->
                State.Bonding(model = model, device = device, isModelAutoSelected = isModelAutoSelected, directlyPairType = directlyPairType, readerBonder = readerBonder)

            is ReaderBonder.State.ConfirmCode        ->
                State.ConfirmCode(
                    code = state.code, model = model, device = device, isModelAutoSelected = isModelAutoSelected, directlyPairType = directlyPairType,
                    readerBonder = readerBonder
                )

            is ReaderBonder.State.ConfirmCodeOnReader ->
                State.ConfirmCodeOnReader(
                    code = state.code, model = model, device = device, isModelAutoSelected = isModelAutoSelected, directlyPairType = directlyPairType,
                    readerBonder = readerBonder
                )

            is ReaderBonder.State.AdvertisingStopNeeded ->
                State.AdvertisingStopNeeded(model = model, device = device, isModelAutoSelected = isModelAutoSelected, directlyPairType = directlyPairType, readerBonder = readerBonder)

            is ReaderBonder.State.Finalizing         ->
                State.FinalizingBonding(model = model, device = device, isModelAutoSelected = isModelAutoSelected, directlyPairType = directlyPairType, readerBonder = readerBonder)

            is ReaderBonder.State.Done               -> State.BondSuccess(tag = state.tag, info = state.info, directlyPairType = directlyPairType)
            is ReaderBonder.State.Failed             -> State.BondFailed(error = state.error, model = model, device = device, isModelAutoSelected = isModelAutoSelected, directlyPairType = directlyPairType)
            else                                     -> default
        }

    /**
     * The *OrNull functions each list every subtype explicitly, so a new State subtype forces a
     * decision about which helper it owns. Only the five bonding states hold a bonder.
     */
    private fun State.readerBonderOrNull(): ReaderBonder? = when (this) {
        // BluetoothDisabled resolves through the state it wraps
        is State.BluetoothDisabled        -> nextState.readerBonderOrNull()
        is State.Bonding                  -> readerBonder
        is State.AdvertisingStopNeeded    -> readerBonder
        is State.ConfirmCode              -> readerBonder
        is State.ConfirmCodeOnReader      -> readerBonder
        is State.FinalizingBonding        -> readerBonder

        is State.Initial                  -> null
        is State.BondSuccess              -> null
        is State.BondFailed               -> null
        is State.Invalid                  -> null
        is State.Info                     -> null
        is State.ConnectWithUsb           -> null
        is State.DirectPairFailed         -> null
        is State.CheckingBondStatus       -> null
        is State.DirectPairScanning       -> null
        is State.LoadingModels            -> null
        is State.Loading                  -> null
        is State.PowerOnReader            -> null
        is State.Readers                  -> null
        is State.Scanning                 -> null
        is State.SelectModel              -> null
        is State.StartPairingMode         -> null
    }

    /**
     * The picker is held only while models are loading or being chosen.
     */
    private fun State.readerModelPickerOrNull(): ReaderModelPicker? = when (this) {
        // BluetoothDisabled resolves through the state it wraps
        is State.BluetoothDisabled        -> nextState.readerModelPickerOrNull()
        is State.LoadingModels            -> readerModelPicker
        is State.SelectModel              -> readerModelPicker

        is State.Initial                  -> null
        is State.AdvertisingStopNeeded    -> null
        is State.BondSuccess              -> null
        is State.BondFailed               -> null
        is State.Bonding                  -> null
        is State.ConfirmCode              -> null
        is State.ConfirmCodeOnReader      -> null
        is State.FinalizingBonding        -> null
        is State.Info                     -> null
        is State.ConnectWithUsb           -> null
        is State.Invalid                  -> null
        is State.Loading                  -> null
        is State.PowerOnReader            -> null
        is State.Readers                  -> null
        is State.Scanning                 -> null
        is State.CheckingBondStatus       -> null
        is State.DirectPairFailed         -> null
        is State.DirectPairScanning       -> null
        is State.StartPairingMode         -> null
    }

    /**
     * The scanner is held only during normal and direct-pair scanning.
     */
    private fun State.readerScannerOrNull(): ReaderScanner? = when (this) {
        // BluetoothDisabled resolves through the state it wraps
        is State.BluetoothDisabled        -> nextState.readerScannerOrNull()
        is State.Scanning                 -> readerScanner
        is State.DirectPairScanning       -> readerScanner

        is State.Initial                  -> null
        is State.AdvertisingStopNeeded    -> null
        is State.BondSuccess              -> null
        is State.BondFailed               -> null
        is State.Bonding                  -> null
        is State.ConfirmCode              -> null
        is State.ConfirmCodeOnReader      -> null
        is State.FinalizingBonding        -> null
        is State.Info                     -> null
        is State.ConnectWithUsb           -> null
        is State.Invalid                  -> null
        is State.CheckingBondStatus       -> null
        is State.DirectPairFailed         -> null
        is State.LoadingModels            -> null
        is State.Loading                  -> null
        is State.PowerOnReader            -> null
        is State.Readers                  -> null
        is State.SelectModel              -> null
        is State.StartPairingMode         -> null
    }

    /**
     * The loader is held only while the stored readers are loading or shown.
     */
    private fun State.readersInfoLoaderOrNull(): ReadersInfoLoader? = when (this) {
        // BluetoothDisabled resolves through the state it wraps
        is State.BluetoothDisabled        -> nextState.readersInfoLoaderOrNull()
        is State.Loading                  -> readersInfoLoader
        is State.Readers                  -> readersInfoLoader

        is State.Initial                  -> null
        is State.AdvertisingStopNeeded    -> null
        is State.BondSuccess              -> null
        is State.BondFailed               -> null
        is State.Bonding                  -> null
        is State.ConfirmCode              -> null
        is State.ConfirmCodeOnReader      -> null
        is State.FinalizingBonding        -> null
        is State.Info                     -> null
        is State.ConnectWithUsb           -> null
        is State.CheckingBondStatus       -> null
        is State.DirectPairFailed         -> null
        is State.Invalid                  -> null
        is State.LoadingModels            -> null
        is State.PowerOnReader            -> null
        is State.DirectPairScanning       -> null
        is State.Scanning                 -> null
        is State.SelectModel              -> null
        is State.StartPairingMode         -> null
    }

    /**
     * Unlike the other lookups, BluetoothDisabled returns null here without looking through to the
     * wrapped state. No reducer wraps CheckingBondStatus, so no manager observer is lost this way.
     */
    private fun State.readersManagerOrNull(): ReadersManager? = when (this) {
        is State.BondSuccess              -> null
        is State.BondFailed               -> null
        is State.Bonding                  -> null
        is State.ConfirmCode              -> null
        is State.ConfirmCodeOnReader      -> null
        is State.FinalizingBonding        -> null
        is State.Info                     -> null
        is State.ConnectWithUsb           -> null
        is State.Initial                  -> null
        is State.AdvertisingStopNeeded    -> null
        is State.BluetoothDisabled        -> null
        is State.Invalid                  -> null
        is State.Loading                  -> null
        is State.LoadingModels            -> null
        is State.PowerOnReader            -> null
        is State.Readers                  -> null
        is State.DirectPairFailed         -> null
        is State.DirectPairScanning       -> null
        is State.Scanning                 -> null
        is State.SelectModel              -> null
        is State.StartPairingMode         -> null
        is State.CheckingBondStatus       -> readersManager
    }

    /**
     * The device is built from the direct-pair data rather than found by a scan: code fills both
     * name and serial, rssi is 0, and the reader is assumed powered on.
     */
    private fun DirectPairData.toDevice(address: String) = Device(name = code, color = readerColor, serial = code, address = address, rssi = 0, isPowerOn = true)

    /**
     * This runs with the state before and after each change. The helpers are diffed in a fixed
     * order: loader, picker, scanner, bonder, then the manager.
     */
    internal fun mutate(old: State, new: State) {
        // Example: Scanning to CheckingBondStatus stops the scanner and attaches the manager
        // observer. CheckingBondStatus to Bonding then detaches the manager observer and starts
        // the new bonder.
        mutateReadersInfoLoader(old.readersInfoLoaderOrNull(), new.readersInfoLoaderOrNull())
        mutateReaderModelPicker(old.readerModelPickerOrNull(), new.readerModelPickerOrNull())
        mutateReaderScanner(old.readerScannerOrNull(), new.readerScannerOrNull())
        mutateReaderBonder(old.readerBonderOrNull(), new.readerBonderOrNull())
        mutateReadersManager(old.readersManagerOrNull(), new.readersManagerOrNull())
        // The analytics reporter sees every transition after the helpers have been started or
        // stopped.
        reporter.report(old, new)
    }
}
