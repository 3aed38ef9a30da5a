/*
 * Runs the terminal tipping settings screen as a state machine driven by intents. The payment
 * configuration manager's state stream is turned into config intents by the observer, while the UI
 * sends toggle and style intents through intent(); both go through reduce, which picks an overload
 * by the current state. mutate is given to MutableState as its callback with the old and new
 * state; it turns user-driven transitions into manager actions and reports a viewed event when the
 * first configuration arrives. The observer is added in init and removed in onCleared, so the
 * manager is resolved as soon as the view model is built.
 */
package com.torlatro.sdk.feature.cardreader.models.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager.Action
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter.Event
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

import java.util.Currency

/**
 * The Lazy parameter lets the no-argument constructor defer its global-context lookup, but init
 * reads paymentConfigurationManager.value, so the lookup still runs during construction.
 */
internal class TerminalTippingSelectionViewModel private constructor(private val paymentConfigurationManager: Lazy<PaymentConfigurationManager>) : ViewModel() {
    constructor(paymentConfigurationManager: PaymentConfigurationManager) : this(lazyOf(paymentConfigurationManager))

    /**
     * Resolves the manager from TorlatroGlobalContext by its class key; this runs from init, not
     * on first use.
     */
    constructor() : this(lazy { TorlatroGlobalContext.get(KeyTag(PaymentConfigurationManager::class.java), null) })

    sealed class State {
        // True for TippingDisabled and TippingEnabled, false for Loading and TippingUnavailable.
        val isTippingAvailable get() = this is TippingAvailable

        object Loading : State()
        object TippingUnavailable : State()

        // Shared by the enabled and disabled states so reducers can carry the same five fields
        // across a toggle and mutate can test both with one type check.
        interface TippingAvailable {
            val availableStyles: List<GratuityRequestType>
            val selectedStyle: GratuityRequestType
            val customPercentages: List<Int>?
            val currency: Currency
            val maxPercentage: Int

        }

        data class TippingDisabled(
            override val availableStyles: List<GratuityRequestType>,
            override val selectedStyle: GratuityRequestType,
            override val customPercentages: List<Int>?,
            override val currency: Currency,
            override val maxPercentage: Int
        ) : State(), TippingAvailable

        data class TippingEnabled(
            override val availableStyles: List<GratuityRequestType>,
            override val selectedStyle: GratuityRequestType,
            override val customPercentages: List<Int>?,
            override val currency: Currency,
            override val maxPercentage: Int
        ) : State(), TippingAvailable
    }

    sealed class ViewIntent {
        object Loading : ViewIntent()
        object NoConfiguration : ViewIntent()

        data class ConfigUpdated(
            val isAvailable: Boolean,
            val isEnabled: Boolean,
            val selectedStyle: GratuityRequestType,
            val customPercentages: List<Int>?,
            val availableStyles: List<GratuityRequestType>,
            val currency: Currency,
            val maxPercentage: Int
        ) : ViewIntent()

        object EnableTipping : ViewIntent()

        object DisableTipping : ViewIntent()

        object SelectCustomTipAmount : ViewIntent()

        object SelectPredefinedTipping : ViewIntent()
    }

    /**
     * Starts in Loading and hands every update to mutate together with the previous state.
     */
    private val _state: MutableState<State> = MutableState.create(State.Loading, ::mutate)

    private val paymentConfigurationObserver = object : StateObserver<PaymentConfigurationManager.State> {
        override fun onNext(state: PaymentConfigurationManager.State) {
            when (state) {
                is PaymentConfigurationManager.State.HasConfiguration -> {
                    // Only the DatecsTouchV1 entry is used, and null entries in gratuityConfigs
                    // are skipped by the safe call; without such an entry NoConfiguration is sent.
                    val config =
                        state.configuration.gratuityConfigs.firstOrNull { it?.readerModel == ReaderModel.DatecsTouchV1 }
                    if (config != null) intent(
                        ViewIntent.ConfigUpdated(
                            isAvailable = config.isAvailable,
                            isEnabled = config.isEnabled,
                            availableStyles = config.availableStyles,
                            selectedStyle = config.settingStyle,
                            customPercentages = config.customPercentages,
                            currency = state.configuration.currency,
                            maxPercentage = config.maxPercentage
                        )
                    )
                    else intent(ViewIntent.NoConfiguration)
                }
                // Offline is handled like NoConfiguration. Any other manager state sends Loading,
                // which every reducer ignores, so the screen keeps its last state.
                PaymentConfigurationManager.State.NoConfiguration,
                PaymentConfigurationManager.State.Offline ->
                    intent(ViewIntent.NoConfiguration)
                else -> intent(ViewIntent.Loading)
            }
        }
    }

    val state: LiveData<State> = _state.toLiveData()

    init {
        paymentConfigurationManager.value.state.addObserver(paymentConfigurationObserver)
    }

    /**
     * Removing the observer stops the manager from calling intent on a cleared view model.
     */
    override fun onCleared() {
        paymentConfigurationManager.value.state.removeObserver(paymentConfigurationObserver)
        super.onCleared()
    }

    /**
     * Reduces against the state held by _state inside update and logs each old state, new state
     * and intent.
     */
    fun intent(intent: ViewIntent) {
        _state.update {
            reduce(it, intent).also { newState ->
                Log.terminalTippingSettingsViewModel.d("State: $it -> $newState Intent: $intent")
            }
        }
    }

    /**
     * Exhaustive over the sealed State, so a new subclass needs a branch here and its own
     * overload.
     */
    internal fun reduce(current: State, intent: ViewIntent): State = when (current) {
        is State.Loading -> reduce(current, intent)
        is State.TippingUnavailable -> reduce(current, intent)
        is State.TippingDisabled -> reduce(current, intent)
        is State.TippingEnabled -> reduce(current, intent)
    }

    private fun reduce(current: State.Loading, intent: ViewIntent): State = when (intent) {
        is ViewIntent.ConfigUpdated -> onConfigUpdate(intent)
        // From Loading only config intents move the state; toggle and style intents are dropped
        // until a configuration exists.
        ViewIntent.NoConfiguration -> State.TippingUnavailable
        else -> current
    }

    /**
     * Once unavailable, only a fresh ConfigUpdated can make tipping available again;
     * NoConfiguration keeps it here.
     */
    private fun reduce(
        current: State.TippingUnavailable,
        intent: ViewIntent
    ): State = when (intent) {
        is ViewIntent.ConfigUpdated -> onConfigUpdate(intent)
        else -> current
    }

    /**
     * A config update here refreshes only availableStyles; the new isEnabled, isAvailable,
     * selectedStyle, percentages, currency and maximum are ignored, and NoConfiguration leaves the
     * state unchanged.
     */
    private fun reduce(
        current: State.TippingDisabled,
        intent: ViewIntent
    ): State = when (intent) {
        // Enabling keeps all five fields, so the earlier style selection survives a disable and
        // enable cycle.
        ViewIntent.EnableTipping -> State.TippingEnabled(
            current.availableStyles,
            current.selectedStyle,
            current.customPercentages,
            current.currency,
            current.maxPercentage
        )
        is ViewIntent.ConfigUpdated -> current.copy(availableStyles = intent.availableStyles)
        else -> current
    }

    /**
     * Like the disabled case, a config update only refreshes availableStyles, and NoConfiguration
     * is ignored.
     */
    private fun reduce(
        current: State.TippingEnabled,
        intent: ViewIntent
    ): State = when (intent) {
        ViewIntent.DisableTipping -> State.TippingDisabled(
            current.availableStyles, current.selectedStyle,
            current.customPercentages,
            current.currency,
            current.maxPercentage
        )
        is ViewIntent.ConfigUpdated -> current.copy(availableStyles = intent.availableStyles)
        ViewIntent.SelectCustomTipAmount -> {
            // Picks the first style that is not Percent: with availableStyles [Percent, X] the new
            // selectedStyle is X. If every style is Percent, the state becomes TippingUnavailable.
            val result = current.availableStyles.firstOrNull { it !is GratuityRequestType.Percent }
            (result?.let { current.copy(selectedStyle = it) } ?: State.TippingUnavailable)
        }
        ViewIntent.SelectPredefinedTipping -> {
            // Takes the first Percent style. When customPercentages is set, the selection becomes
            // a new Percent built from those percentages plus that style's minPAVersion and
            // allowCents; otherwise the found style is used as is. With no Percent style the state
            // becomes TippingUnavailable.
            val result = current.availableStyles.firstOrNull { it is GratuityRequestType.Percent }

            (result?.let { if (current.customPercentages != null) current.copy(selectedStyle =  GratuityRequestType.Percent(
                current.customPercentages,
                it.minPAVersion,
                it.allowCents
            )) else current.copy(selectedStyle = it)} ?: State.TippingUnavailable)
        }
        else -> current
    }

    /**
     * isAvailable wins over isEnabled: isAvailable=false with isEnabled=true still gives
     * TippingUnavailable.
     */
    private fun onConfigUpdate(updated: ViewIntent.ConfigUpdated): TerminalTippingSelectionViewModel.State = if (!updated.isAvailable)
        State.TippingUnavailable
    else {
        if (updated.isEnabled) State.TippingEnabled(
            updated.availableStyles, updated.selectedStyle,
            updated.customPercentages,
            updated.currency,
            updated.maxPercentage
        )
        else State.TippingDisabled(
            updated.availableStyles, updated.selectedStyle,
            updated.customPercentages,
            updated.currency,
            updated.maxPercentage
        )
    }

    // Pushes user-driven state changes back to the payment configuration manager
    internal fun mutate(old: State, state: State) {
        when {
            // Styles are compared only by hexCode, so two selections with the same hexCode send no
            // action. Only the first matching branch runs.
            old is State.TippingEnabled && state is State.TippingEnabled && old.selectedStyle.hexCode != state.selectedStyle.hexCode -> {
                state.selectedStyle.let { paymentConfigurationManager.value.action(Action.SelectSettingsTippingStyle(ReaderModel.DatecsTouchV1, it)) }
            }
            // Sends an action only when moving between TippingDisabled and TippingEnabled. Config
            // updates keep the state's class, and TippingUnavailable is not TippingAvailable, so
            // those transitions send nothing.
            old is State.TippingAvailable && state is State.TippingAvailable && old::class != state::class -> {
                val action = when (state) {
                    is State.TippingEnabled -> Action.EnableTipping(ReaderModel.DatecsTouchV1)
                    else -> Action.DisableTipping(ReaderModel.DatecsTouchV1)
                }

                paymentConfigurationManager.value.action(action)
            }

            // Loading is never re-entered, because every reducer ignores the Loading intent, so
            // this reports at most once per view model, and only if the first state after Loading
            // is available.
            old is State.Loading && state is State.TippingAvailable -> {
                reportViewedTippingSettings(isTippingEnabled = state is State.TippingEnabled)
            }
            else -> Unit
        }
    }

    /**
     * The event always names DatecsTouchV1 as the reader model, matching the reader used for the
     * config lookup and the actions.
     */
    private fun reportViewedTippingSettings(isTippingEnabled:Boolean){
        InternalDependencyHolder.instance.analyticsReporter.report(Event.ViewedTippingSettings(isTippingEnabled = isTippingEnabled, readerModel = ReaderModel.DatecsTouchV1))
    }
}
