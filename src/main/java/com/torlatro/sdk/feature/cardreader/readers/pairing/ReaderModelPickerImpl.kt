/*
 * Runs the picker as a reducer over State driven by Action, with every change made through
 * actionInternal and its side effects handled in mutate. Public actions are posted to the events
 * loop, and the observers of the user configuration and the scanners turn their updates into
 * Internal actions. mutate subscribes to the user configuration while the state is Loading or
 * SelectModel. When SelectModel is entered it starts the scanners of the listed models, and it
 * stops a scanner when its model leaves the list or the state leaves SelectModel.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderModelPicker.Action
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderModelPicker.Error
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderModelPicker.State

internal class ReaderModelPickerImpl(
    private val supportedModelsProvider: (TransactionConfig?) -> List<ReaderModel>,
    private val userConfig: com.torlatro.sdk.commons.state.State<UserConfig?>,
    private val eventsLoop: EventsLoop,
    private val scanners: List<ReaderModelPickerScanner>,
    private val v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
    initialState: State = State.Initial
) : ReaderModelPicker {

    /**
     * Turns each configuration update into an Internal action. Null becomes NoUserConfig, and an
     * empty list after the beta flag manager's filtering becomes NoAvailableModels. Any other list
     * is forwarded.
     */
    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(config: UserConfig?) {
            if (config != null) {
                val modelsAfterActivationCheck =
                    v3ReaderBetaFlagManager.updateSupportedReaderModels(
                        userConfig = config,
                        supportedReaderModels = supportedModelsProvider(config.transactionConfig),
                    )

                if (modelsAfterActivationCheck.isNotEmpty()) {
                    actionInternal(Action.Internal.AvailableModels(modelsAfterActivationCheck))
                } else {
                    actionInternal(Action.Internal.NoAvailableModels)
                }
            } else {
                actionInternal(Action.Internal.NoUserConfig)
            }
        }
    }

    private val scannerObserver = object : StateObserver<ReaderModelPickerScanner.State> {
        override fun onNext(scannerState: ReaderModelPickerScanner.State) {
            when (scannerState) {
                is ReaderModelPickerScanner.State.Scanning ->
                    actionInternal(
                        Action.Internal.Detected(
                            scannerState.model,
                            scannerState.detected
                        )
                    )

                // Only Scanning states carry devices, so an Initial update changes nothing.
                ReaderModelPickerScanner.State.Initial -> Unit
            }
        }
    }

    /**
     * The state is created with mutate, which takes the old and the new state and brings the
     * subscriptions and scanners in line with them.
     */
    override val state: MutableState<State> = MutableState.create(initialState, ::mutate)

    /**
     * Sends the action to the overload for the current state's type, and the when covers every
     * subclass of the sealed State.
     */
    private fun reduce(state: State, action: Action): State {
        return when (state) {
            is State.Initial -> reduce(state, action)
            is State.Loading -> reduce(state, action)
            is State.SelectModel -> reduce(state, action)
            is State.Done -> reduce(state, action)
            is State.Failed -> reduce(state, action)
        }
    }

    /**
     * Initial accepts only Start and Stop, and any Select or Internal action throws
     * IllegalTransitionException.
     */
    private fun reduce(current: State.Initial, action: Action): State {
        return when (action) {
            Action.Start -> State.Loading
            Action.Stop -> State.Failed(Error.Cancelled)
            else -> throw IllegalTransitionException(current, action)
        }
    }

    private fun toAvailableModels(readerModels: List<ReaderModel>): List<AvailableModel> {
        return readerModels.map { AvailableModel(it, listOf()) }
    }

    /**
     * For example, AvailableModels [DatecsV2] gives Done(DatecsV2) with selectionSkipped true, so
     * no scanner is started. [DatecsV1, DatecsV3] gives SelectModel with an empty device list for
     * each model.
     */
    private fun reduce(current: State.Loading, action: Action): State {
        return when (action) {
            Action.Stop -> State.Failed(Error.Cancelled)
            Action.Internal.NoUserConfig -> State.Failed(Error.NotAuthenticated)
            Action.Internal.NoAvailableModels -> State.Failed(Error.NoAvailableModel)
            is Action.Internal.AvailableModels ->
                action.availableModels.singleOrNull()?.let { State.Done(it, true) }
                    ?: State.SelectModel(toAvailableModels(action.availableModels))
            else -> throw IllegalTransitionException(current, action)
        }
    }

    /**
     * Rebuilds the list in the order of the new models and keeps the devices already found for
     * models that remain, matching models by identity. For example, current [DatecsV1 with d1,
     * DatecsV3] and new [DatecsV1, DatecsV2] give [DatecsV1 with d1, DatecsV2 with none].
     */
    private fun toAvailableModels(readerModels: List<ReaderModel>, current: List<AvailableModel>) =
        readerModels.map { model ->
            AvailableModel(
                model,
                current.find { it.readerModel === model }?.detected ?: listOf()
            )
        }

    /**
     * While the user is selecting, a configuration update can replace the list or fail the picker,
     * and Detected updates the devices of one model. Start throws.
     */
    private fun reduce(current: State.SelectModel, action: Action): State {
        return when (action) {
            Action.Stop -> State.Failed(Error.Cancelled)
            is Action.Select -> State.Done(action.model, auto = false)
            is Action.Internal.AvailableModels -> State.SelectModel(
                toAvailableModels(
                    action.availableModels,
                    current.availableModels
                )
            )

            Action.Internal.NoUserConfig -> State.Failed(Error.NotAuthenticated)
            Action.Internal.NoAvailableModels -> State.Failed(Error.NoAvailableModel)
            is Action.Internal.Detected -> State.SelectModel(
                toAvailableModels(
                    current.availableModels,
                    action.readerModel, action.detected
                )
            )

            else -> throw IllegalTransitionException(current, action)
        }
    }

    /**
     * Replaces the devices of the model that matches by identity and leaves the others as they
     * are, so a Detected for a model that is not listed changes nothing.
     */
    private fun toAvailableModels(
        availableModels: List<AvailableModel>,
        readerModel1: ReaderModel,
        detected: List<Device>
    ) = availableModels.map {
        if (it.readerModel === readerModel1)
            AvailableModel(it.readerModel, detected)
        else
            it
    }

    // Terminal state: any further action leaves it unchanged
    private fun reduce(current: State.Done, action: Action): State {
        return current
    }

    // Terminal state: any further action leaves it unchanged
    private fun reduce(current: State.Failed, action: Action): State {
        return current
    }

    /**
     * Runs the reducer inside state.update and logs the old state, the new state and the action.
     * The observers call this method directly instead of posting.
     */
    private fun actionInternal(action: Action) {
        state.update {
            reduce(it, action).also { new ->
                Log.readerModelPicker.d("State: $it -> $new. Action: $action")
            }
        }
    }

    /**
     * Posts the action to the events loop rather than reducing it at once in the caller.
     */
    override fun action(action: Action) {
        eventsLoop.post {
            actionInternal(action)
        }
    }

    /**
     * True only for Loading and SelectModel, the states that handle configuration updates.
     */
    private fun State.listenToUserConfig() = when (this) {
        State.Initial -> false
        State.Loading -> true
        is State.SelectModel -> true
        is State.Done -> false
        is State.Failed -> false
    }

    private fun mutate(old: State, new: State) {
        // Subscribes only when a listening state is entered and unsubscribes only when one is
        // left, so going from Loading to SelectModel keeps the single existing subscription.
        if (!old.listenToUserConfig() && new.listenToUserConfig())
            userConfig.addObserver(userConfigObserver, eventsLoop)

        if (old.listenToUserConfig() && !new.listenToUserConfig())
            userConfig.removeObserver(userConfigObserver)

        // On entering SelectModel, observes and starts the scanner of each listed model. A listed
        // model with no matching scanner is shown with no devices.
        if (old !is State.SelectModel && new is State.SelectModel) {
            scanners.filter { scanner -> new.availableModels.any { it.readerModel === scanner.readerModel } }
                .forEach {
                    it.state.addObserver(scannerObserver, eventsLoop)
                    it.start()
                }
        }

        // Stops the scanners whose model is dropped from the SelectModel list.
        if (old is State.SelectModel && new is State.SelectModel) {
            scanners.filter { scanner ->
                old.availableModels.any { it.readerModel === scanner.readerModel } &&
                    new.availableModels.none { it.readerModel === scanner.readerModel }
            }
                .forEach {
                    it.state.removeObserver(scannerObserver)
                    it.stop()
                }
        }

        // On leaving SelectModel for Done or Failed, removes the observer from every scanner of
        // the old list and stops it.
        if (old is State.SelectModel && new !is State.SelectModel) {
            scanners.filter { scanner -> old.availableModels.any { it.readerModel === scanner.readerModel } }
                .forEach {
                    it.state.removeObserver(scannerObserver)
                    it.stop()
                }
        }
    }

    /**
     * Thrown as an AssertionError when a state receives an action it does not accept.
     */
    class IllegalTransitionException(state: State, action: Action) :
        java.lang.AssertionError("Invalid action $action in state $state")
}
