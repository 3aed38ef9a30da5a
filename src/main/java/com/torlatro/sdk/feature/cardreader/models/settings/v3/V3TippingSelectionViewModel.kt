/*
 * Drives the tipping settings screen for the DatecsV3 reader as a state machine of Loading,
 * TippingUnavailable, TippingDisabled and TippingEnabled. A view sends ViewIntent values to
 * intent, which picks a reducer by the current state's type and stores the result in a
 * MutableState exposed as LiveData. The configuration manager is observed only after a Start
 * intent, and paymentConfigurationObserver turns its updates back into intents. Side effects are
 * kept out of the reducers: mutate gets an old and a new state and sends manager actions and
 * analytics events from the difference.
 */
package com.torlatro.sdk.feature.cardreader.models.settings.v3

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.Currency

/**
 * The manager is held behind Lazy so that the no-argument constructor delays the global lookup
 * until first use, and onCleared can tell whether the manager was ever touched.
 */
internal class V3TippingSelectionViewModel private constructor(
    private val paymentConfigurationManagerDelegate: Lazy<PaymentConfigurationManager>
) : ViewModel() {

    /**
     * Wraps a given manager in an already initialized Lazy, so onCleared always treats it as in
     * use.
     */
    constructor(paymentConfigurationManager: PaymentConfigurationManager) : this(
        lazyOf(
            paymentConfigurationManager
        )
    )

    /**
     * Looks up the manager from TorlatroGlobalContext by its class key only on first access of
     * paymentConfigurationManager, not at construction.
     */
    constructor() : this(
        lazy {
            TorlatroGlobalContext.get(KeyTag(PaymentConfigurationManager::class.java), null)
        }
    )

    private val paymentConfigurationManager: PaymentConfigurationManager
        get() = paymentConfigurationManagerDelegate.value

    /**
     * Starts in Loading. mutate is handed to MutableState as the callback that turns a change
     * between two states into manager actions and analytics.
     */
    private val _state: MutableState<State> = MutableState.create(
        initial = State.Loading,
        mutate = ::mutate,
    )

    val state: LiveData<State> = _state.toLiveData()

    private var shouldShowRefundToggle: Boolean = false

    override fun onCleared() {
        // Checks isInitialized first, so clearing a view model that never used the manager does
        // not trigger the global lookup just to remove an observer.
        if (paymentConfigurationManagerDelegate.isInitialized()) {
            paymentConfigurationManager.state.removeObserver(paymentConfigurationObserver)
        }
        super.onCleared()
    }

    private fun reduce(current: State.Loading, intent: ViewIntent): State {
        return when (intent) {
            is ViewIntent.Start -> current.also {
                this.shouldShowRefundToggle = intent.shouldShowRefundToggle
                paymentConfigurationManager.state.addObserver(paymentConfigurationObserver)
            }
            is ViewIntent.ConfigUpdated -> onConfigUpdate(intent)
            // NoConfiguration moves Loading to TippingUnavailable. Every later state ignores it.
            ViewIntent.NoConfiguration -> State.TippingUnavailable
            else -> current
        }
    }

    /**
     * Only a fresh configuration can leave TippingUnavailable. Every toggle or selection intent is
     * ignored here.
     */
    private fun reduce(current: State.TippingUnavailable, intent: ViewIntent): State {
        return when (intent) {
            is ViewIntent.ConfigUpdated -> onConfigUpdate(intent)
            else -> current
        }
    }

    /**
     * While disabled, a ConfigUpdated replaces only availableStyles and keeps the selected style,
     * percentages, currency and refund flags. It does not move to enabled even if the update says
     * so.
     */
    private fun reduce(current: State.TippingDisabled, intent: ViewIntent): State {
        return when (intent) {
            // EnableTipping carries every field over unchanged, so switching off and on again
            // restores the same selection. mutate then sees the class change and sends
            // EnableTipping to the manager.
            ViewIntent.EnableTipping -> State.TippingEnabled(
                availableStyles = current.availableStyles,
                selectedStyle = current.selectedStyle,
                customPercentages = current.customPercentages,
                currency = current.currency,
                maxPercentage = current.maxPercentage,
                isRefundAvailable = current.isRefundAvailable,
                isRefundEnabled = current.isRefundEnabled
            )
            is ViewIntent.ConfigUpdated -> current.copy(
                availableStyles = intent.availableStyles,
            )
            else -> current
        }
    }

    private fun reduce(current: State.TippingEnabled, intent: ViewIntent): State {
        return when {
            intent == ViewIntent.DisableTipping -> State.TippingDisabled(
                availableStyles = current.availableStyles,
                selectedStyle = current.selectedStyle,
                customPercentages = current.customPercentages,
                currency = current.currency,
                maxPercentage = current.maxPercentage,
                isRefundAvailable = current.isRefundAvailable,
                isRefundEnabled = current.isRefundEnabled
            )
            // As in the disabled state, an update only refreshes availableStyles and never flips
            // the toggle or the selected style.
            intent is ViewIntent.ConfigUpdated -> current.copy(
                availableStyles = intent.availableStyles
            )
            // Picks the first style that is not Percent as the custom amount style. With no such
            // style, the early return leaves the reducer with TippingUnavailable and drops all
            // held settings.
            intent == ViewIntent.SelectCustomTipAmount -> {
                val newStyle = current.availableStyles.firstOrNull {
                    it !is GratuityRequestType.Percent
                } ?: return State.TippingUnavailable
                current.copy(selectedStyle = newStyle)
            }
            intent == ViewIntent.SelectPredefinedTipping -> {
                val newStyle = current.availableStyles.firstOrNull {
                    it is GratuityRequestType.Percent
                } ?: return State.TippingUnavailable

                // When a percentage style is already selected, the state is returned unchanged, so
                // mutate sends nothing.
                if (current.selectedStyle is GratuityRequestType.Percent) {
                    current
                } else if (current.customPercentages != null) {
                    // Custom percentages win over the stock Percent options. With
                    // customPercentages [10, 15, 20], the new style is Percent with those options,
                    // plus minPAVersion and allowCents from the first Percent in availableStyles.
                    current.copy(
                        selectedStyle = GratuityRequestType.Percent(
                            options = current.customPercentages,
                            minPAVersion = newStyle.minPAVersion,
                            allowCents = newStyle.allowCents
                        )
                    )
                } else {
                    // Without custom percentages, the first Percent style from availableStyles is
                    // used as is.
                    current.copy(selectedStyle = newStyle)
                }
            }
            // The refund intents only change the flag. mutate reports the analytics event and
            // forwards the action.
            intent == ViewIntent.EnableRefundTipping -> current.copy(isRefundEnabled = true)

            intent == ViewIntent.DisableRefundTipping -> current.copy(isRefundEnabled = false)

            else -> current
        }
    }

    /**
     * Turns each manager state into an intent on this view model, so configuration changes pass
     * through the same reducers as user actions.
     */
    private val paymentConfigurationObserver = object : StateObserver<PaymentConfigurationManager.State> {
        override fun onNext(state: PaymentConfigurationManager.State) {
            when (state) {
                PaymentConfigurationManager.State.NoConfiguration,
                PaymentConfigurationManager.State.Offline -> {
                    intent(ViewIntent.NoConfiguration)
                }
                is PaymentConfigurationManager.State.HasConfiguration -> {
                    // gratuityConfigs may hold null entries. The first entry for DatecsV3 is used
                    // and any later ones are ignored.
                    val config = state.configuration.gratuityConfigs
                        .firstOrNull { it?.readerModel == ReaderModel.DatecsV3 }
                    // A configuration without a DatecsV3 entry is handled the same as having no
                    // configuration at all.
                    if (config == null) {
                        intent(ViewIntent.NoConfiguration)
                    } else {
                        // isRefundAvailable is passed through shouldShowRefundTipping instead of
                        // being taken from config directly, while isRefundEnabled comes straight
                        // from config.
                        intent(
                            ViewIntent.ConfigUpdated(
                                isAvailable = config.isAvailable,
                                isEnabled = config.isEnabled,
                                selectedStyle = config.settingStyle,
                                currency = state.configuration.currency,
                                availableStyles = config.availableStyles,
                                maxPercentage = config.maxPercentage,
                                customPercentages = config.customPercentages,
                                isRefundAvailable = shouldShowRefundTipping(isRefundAvailable = config.isRefundAvailable),
                                isRefundEnabled = config.isRefundEnabled
                            )
                        )
                    }
                }
                else -> {
                    // Any other manager state becomes the Loading intent. No reducer acts on it,
                    // so the screen keeps its current state.
                    intent(ViewIntent.Loading)
                }
            }
        }
    }

    /**
     * Checks isAvailable first and isEnabled second, so unavailable wins even when isEnabled is
     * true. All other fields are copied across as received.
     */
    private fun onConfigUpdate(updated: ViewIntent.ConfigUpdated): State {
        return when {
            !updated.isAvailable -> State.TippingUnavailable
            updated.isEnabled -> State.TippingEnabled(
                availableStyles = updated.availableStyles,
                selectedStyle = updated.selectedStyle,
                customPercentages = updated.customPercentages,
                currency = updated.currency,
                maxPercentage = updated.maxPercentage,
                isRefundAvailable = updated.isRefundAvailable,
                isRefundEnabled = updated.isRefundEnabled
            )
            else -> State.TippingDisabled(
                availableStyles = updated.availableStyles,
                selectedStyle = updated.selectedStyle,
                customPercentages = updated.customPercentages,
                currency = updated.currency,
                maxPercentage = updated.maxPercentage,
                isRefundAvailable = updated.isRefundAvailable,
                isRefundEnabled = updated.isRefundEnabled
            )
        }
    }

    /**
     * The refund toggle is reported with the reader fixed to DatecsV3. mutate calls this just
     * before sending the matching manager action.
     */
    private fun reportRefundTippingDisabled() {
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ActivateRefundTippingToggled(
                isEnabled = false,
                readerModel = ReaderModel.DatecsV3
            )
        )
    }

    private fun reportRefundTippingEnabled() {
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ActivateRefundTippingToggled(
                isEnabled = true,
                readerModel = ReaderModel.DatecsV3
            )
        )
    }

    private fun reportViewedTippingSettings(isTippingEnabled: Boolean) {
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ViewedTippingSettings(
                isTippingEnabled = isTippingEnabled,
                readerModel = ReaderModel.DatecsV3
            )
        )
    }

    // Refund tipping is always reported as unavailable.
    private fun shouldShowRefundTipping(isRefundAvailable: Boolean): Boolean {
        return false
    }

    /**
     * Runs the matching reducer inside update and logs the transition. Beyond the Start observer
     * registration, reducers send nothing to the manager; actions come from mutate.
     */
    fun intent(intent: ViewIntent) {
        this._state.update { current ->
            val new = reduce(current, intent)
            Log.V3TippingSettingsViewModel.d("State: $current -> $new Intent: $intent")
            new
        }
    }

    /**
     * Compares the two states and sends only what changed. A reducer that returns the current
     * state leads to no action here.
     */
    internal fun mutate(old: State, state: State) {
        if (old is State.TippingEnabled && state is State.TippingEnabled) {
            // Styles are compared by hexCode, not full equality. Two styles with the same hexCode
            // send no SelectSettingsTippingStyle.
            if (old.selectedStyle.hexCode != state.selectedStyle.hexCode) {
                paymentConfigurationManager.action(
                    PaymentConfigurationManager.Action.SelectSettingsTippingStyle(
                        readerModel = ReaderModel.DatecsV3,
                        style = state.selectedStyle
                    )
                )
            }
            if(old.isRefundEnabled != state.isRefundEnabled) {
                // The analytics event is reported before the manager action is sent.
                val action: PaymentConfigurationManager.Action = if(state.isRefundEnabled) {
                    reportRefundTippingEnabled()
                    PaymentConfigurationManager.Action.EnableRefundTipping
                } else {
                    reportRefundTippingDisabled()
                    PaymentConfigurationManager.Action.DisableRefundTipping
                }
                paymentConfigurationManager.action(action)
            }
        }
        // The toggle action is sent only when moving between TippingDisabled and TippingEnabled.
        // The early return for staying in the same kind comes after the Enabled checks above, so
        // it does not skip them. The Loading check below cannot match such an old state anyway.
        if (old is State.TippingAvailable && state is State.TippingAvailable) {
            if (old::class == state::class) {
                return
            }
            val action = if (state is State.TippingEnabled) {
                PaymentConfigurationManager.Action.EnableTipping(ReaderModel.DatecsV3)
            } else {
                PaymentConfigurationManager.Action.DisableTipping(ReaderModel.DatecsV3)
            }
            paymentConfigurationManager.action(action)
        }
        // Leaving Loading for Disabled or Enabled records that the settings were viewed. This move
        // sends no toggle action, because old is not TippingAvailable.
        if (old is State.Loading && state is State.TippingAvailable) {
            reportViewedTippingSettings(isTippingEnabled = state is State.TippingEnabled)
        }
    }

    /**
     * Dispatches on the concrete state, so each state's reducer sees every intent and ignores the
     * ones it does not handle. The when is exhaustive over the sealed State.
     */
    internal fun reduce(current: State, intent: ViewIntent): State {
        return when(current) {
            is State.Loading -> reduce(current, intent)
            is State.TippingUnavailable -> reduce(current, intent)
            is State.TippingDisabled -> reduce(current, intent)
            is State.TippingEnabled -> reduce(current, intent)
        }
    }

    /**
     * Intents come both from the view and from paymentConfigurationObserver. In this class,
     * Loading and NoConfiguration are sent only by the observer.
     */
    internal sealed class ViewIntent {
        internal data class Start(
            val shouldShowRefundToggle: Boolean
        ) : ViewIntent()
        data class ConfigUpdated(
            val isAvailable: Boolean,
            val isEnabled: Boolean,
            val selectedStyle: GratuityRequestType,
            val customPercentages: List<Int>?,
            val availableStyles: List<GratuityRequestType>,
            val currency: Currency,
            val maxPercentage: Int,
            val isRefundAvailable: Boolean,
            val isRefundEnabled: Boolean
        ) : ViewIntent()
        internal object Loading : ViewIntent()
        internal object NoConfiguration : ViewIntent()
        object EnableTipping : ViewIntent()
        object DisableTipping : ViewIntent()
        object SelectCustomTipAmount : ViewIntent()
        object SelectPredefinedTipping : ViewIntent()
        object EnableRefundTipping : ViewIntent()
        object DisableRefundTipping : ViewIntent()
    }

    internal sealed class State {
        internal object Loading : State()
        internal object TippingUnavailable : State()

        /**
         * Shared shape of the two states that hold settings. It lets mutate compare and report
         * them whichever toggle position they are in.
         */
        sealed interface TippingAvailable {
            val availableStyles: List<GratuityRequestType>
            val selectedStyle: GratuityRequestType
            val customPercentages: List<Int>?
            val currency: Currency
            val maxPercentage: Int
            val isRefundAvailable: Boolean
            val isRefundEnabled: Boolean
        }

        data class TippingDisabled(
            override val availableStyles: List<GratuityRequestType>,
            override val selectedStyle: GratuityRequestType,
            override val customPercentages: List<Int>?,
            override val currency: Currency,
            override val maxPercentage: Int,
            override val isRefundAvailable: Boolean,
            override val isRefundEnabled: Boolean
        ) : State(), TippingAvailable

        data class TippingEnabled(
            override val availableStyles: List<GratuityRequestType>,
            override val selectedStyle: GratuityRequestType,
            override val customPercentages: List<Int>?,
            override val currency: Currency,
            override val maxPercentage: Int,
            override val isRefundAvailable: Boolean,
            override val isRefundEnabled: Boolean
        ) : State(), TippingAvailable

        /**
         * True only for TippingDisabled and TippingEnabled.
         */
        val isTippingAvailable: Boolean
            get() {
                return this is TippingAvailable
            }
    }


}
