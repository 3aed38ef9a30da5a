/*
 * Declares the reader model picker as a small state machine. Callers send Start, Select or Stop
 * through action and watch state, while the implementation sends itself Internal actions from the
 * user configuration and from one scanner per model. State goes from Initial to Loading, then to
 * SelectModel, or straight to Done when only one model remains, and it ends in Done or Failed.
 * create builds the implementation and gives each scannable model its own scanner. It keeps only
 * the scannable models whose identifier matches the transaction configuration's supported readers.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

private val log by lazy { Log["ReaderModelPicker"] }

/**
 * Gives the implementation file the lazily created tagged logger as Log.readerModelPicker.
 */
internal val Log.Companion.readerModelPicker get() = log

/**
 * Picks the reader model to pair: the models the user's transaction configuration supports, with
 * the readers of each found nearby while the user chooses. A single model is picked at once.
 */
internal interface ReaderModelPicker {
    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)

    sealed class State {
        object Initial : State() {
            override fun toString() = "Initial"
        }

        object Loading : State() {
            override fun toString() = "Loading"
        }

        class SelectModel(val availableModels: List<AvailableModel>) : State() {
            override fun toString() = "SelectModel"
        }

        /**
         * [selectionSkipped] when the model was the only one and the user was not asked.
         */
        class Done(val model: ReaderModel, auto: Boolean) : State() {
            val selectionSkipped = auto

            override fun toString() = "Done[$model]"
        }

        class Failed(val error: Error) : State() {
            override fun toString() = "Failed[$error]"
        }
    }

    sealed class Action {
        object Start : Action() {
            override fun toString() = "Start"
        }

        object Stop : Action() {
            override fun toString() = "Stop"
        }

        class Select(val model: ReaderModel) : Action() {
            override fun toString() = "Select[$model]"
        }

        /**
         * Internal actions come from the implementation's own configuration and scanner observers,
         * not from callers.
         */
        sealed class Internal : Action() {
            class AvailableModels(val availableModels: List<ReaderModel>) : Internal() {
                override fun toString() = "AvailableModels"
            }

            object NoAvailableModels : Internal() {
                override fun toString() = "NoAvailableModels"
            }

            object NoUserConfig : Internal() {
                override fun toString() = "NoUserConfig"
            }

            /**
             * Carries the whole current device list for one model, and that list replaces the
             * model's earlier one.
             */
            class Detected(val readerModel: ReaderModel, val detected: List<Device>) : Internal() {
                override fun toString() = "Detected[$readerModel]"
            }
        }
    }

    enum class Error { Cancelled, NotAuthenticated, NoAvailableModel }

    companion object {
        /**
         * The models that can be found by a scan.
         */
        private val scannableModels = listOf(ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.DatecsV3)

        /**
         * Each call builds a new set of scanners, one per scannable model. A null transaction
         * configuration, or one with no supported readers, gives an empty model list. For example,
         * supported readers that match only DatecsV2 through hasIdentifier give [DatecsV2].
         */
        fun create(
            userConfig: com.torlatro.sdk.commons.state.State<UserConfig?>,
            eventsLoop: EventsLoop,
            v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
            readerScannerFactory: (ReaderModel) -> ReaderScanner
        ): ReaderModelPicker = ReaderModelPickerImpl(
            { config -> scannableModels.filter { model -> config?.supportedReaders.orEmpty().any(model::hasIdentifier) } },
            userConfig,
            eventsLoop,
            scannableModels.map { ReaderModelPickerScannerImpl(it, eventsLoop, readerScannerFactory) },
            v3ReaderBetaFlagManager
        )
    }
}
