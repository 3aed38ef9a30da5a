/*
 * Keeps the card reader's tipping settings screen in line with the payment configuration manager
 * and sends the user's changes back to it. A StateObserver turns each manager state into a
 * ViewIntent, and user actions come in as ViewIntents as well. Both go through intent(), which
 * uses reduce to work out the next State. The mutate callback compares the old and new State, then
 * dispatches manager actions and analytics events. Every setting, action and event here concerns
 * only the DatecsV2 reader model.
 */
package com.torlatro.sdk.feature.cardreader.models.settings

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

internal class TippingSettingsViewModel private constructor(
    private val paymentConfigurationManagerDelegate: Lazy<PaymentConfigurationManager>
) : ViewModel() {
    /**
     * Starts in Loading and gives mutate to the state holder; going by mutate's signature, it is
     * called with the old and new State, so a change here both updates the screen and sends the
     * manager action.
     */
    private val _state: MutableState<State> =
        MutableState.create(State.Loading as State, ::mutate)

    /**
     * Declared before the init block on purpose: Kotlin runs property initializers and init blocks
     * in source order, so moving init above this line would register a null observer.
     */
    private val observer: StateObserver<PaymentConfigurationManager.State> =
        object : StateObserver<PaymentConfigurationManager.State> {
            override fun onNext(value: PaymentConfigurationManager.State) {
                when (value) {
                    is PaymentConfigurationManager.State.HasConfiguration -> {
                        // Config entries may be null, so the safe call skips them; the first entry
                        // for DatecsV2 wins, and if there is none the screen shows
                        // NoConfiguration.
                        val gratuityConfig = value.configuration.gratuityConfigs.find {
                            it?.readerModel == ReaderModel.DatecsV2
                        }

                        val intent = if (gratuityConfig != null) {
                            ViewIntent.ConfigUpdated(
                                isTippingAvailable = gratuityConfig.isAvailable,
                                isTippingEnabled = gratuityConfig.isEnabled,
                                isRefundTippingEnabled = gratuityConfig.isRefundEnabled,
                                isRefundTippingAvailable = gratuityConfig.isRefundAvailable,
                                activeStyle = gratuityConfig.settingStyle,
                                availableStyles = gratuityConfig.availableStyles
                            )
                        } else {
                            ViewIntent.NoConfiguration
                        }
                        intent(intent)
                        // Returns early so the HasConfiguration branch sends exactly one intent.
                        return
                    }
                    is PaymentConfigurationManager.State.Loading -> intent(ViewIntent.Loading)
                    PaymentConfigurationManager.State.NoConfiguration -> intent(ViewIntent.NoConfiguration)
                    // Offline has no usable configuration, so the screen treats it the same as no
                    // configuration; the waiting and offline-loading states below all show as
                    // Loading.
                    PaymentConfigurationManager.State.Offline -> intent(ViewIntent.NoConfiguration)
                    is PaymentConfigurationManager.State.WaitingForNetwork -> intent(ViewIntent.Loading)
                    is PaymentConfigurationManager.State.WaitingForRetry -> intent(ViewIntent.Loading)
                    is PaymentConfigurationManager.State.LoadingOffline -> intent(ViewIntent.Loading)
                }
            }
        }

    /**
     * Read-only LiveData view of _state for the UI to observe.
     */
    val state = _state.toLiveData()

    /**
     * The lookup in the global context is wrapped in lazy, but init calls
     * getPaymentConfigurationManager, so in practice it runs while the view model is being built.
     */
    constructor() : this(lazy {
        TorlatroGlobalContext.get(KeyTag(PaymentConfigurationManager::class.java), null)
    })

    /**
     * Takes a ready manager instance, wrapped with lazyOf so both constructors share the same
     * delegate type.
     */
    constructor(paymentConfigurationManager: PaymentConfigurationManager) : this(lazyOf(paymentConfigurationManager))

    init {
        getPaymentConfigurationManager().state.addObserver(observer)
    }

    /**
     * Removes the same observer instance that init added, so the manager no longer calls into this
     * view model once it is cleared.
     */
    override fun onCleared() {
        getPaymentConfigurationManager().state.removeObserver(observer)
        super.onCleared()
    }

    /**
     * Sends the call to the overload for the current State's subtype; the when over the sealed
     * class must list every State.
     */
    internal fun reduce(
        current: State,
        intent: ViewIntent,
    ): State = when (current) {
        is State.Loading -> reduce(current, intent)
        is State.NoConfiguration -> reduce(current, intent)
        is State.NotAvailable -> reduce(current, intent)
        is State.Available -> reduce(current, intent)
    }

    /**
     * NoConfiguration is final: every intent leaves it as it is.
     */
    private fun reduce(
        current: State.NoConfiguration,
        @Suppress("UNUSED_PARAMETER") intent: ViewIntent
    ): State = current

    /**
     * NotAvailable is final too; no intent leads out of it.
     */
    private fun reduce(
        current: State.NotAvailable,
        @Suppress("UNUSED_PARAMETER") intent: ViewIntent
    ): State = current

    /**
     * Loading is the only state that reads ConfigUpdated, so the configuration is applied at most
     * once; later updates are ignored by the Available reducer.
     */
    private fun reduce(
        current: State.Loading,
        intent: ViewIntent,
    ): State = when (intent) {
        is ViewIntent.ConfigUpdated -> if (intent.isTippingAvailable) {
            // The isTippingAvailable flag only decides between Available and NotAvailable and is
            // not kept in the state.
            State.Available(
                isTippingEnabled = intent.isTippingEnabled,
                isRefundTippingEnabled = intent.isRefundTippingEnabled,
                isRefundTippingAvailable = intent.isRefundTippingAvailable,
                activeStyle = intent.activeStyle,
                availableStyles = intent.availableStyles
            )
        } else {
            State.NotAvailable
        }

        // User toggles, style picks and Cancel do nothing until a configuration has arrived.
        ViewIntent.DisableTipping,
        ViewIntent.EnableTipping,
        ViewIntent.EnableRefundTipping,
        ViewIntent.DisableRefundTipping,
        ViewIntent.Loading,
        ViewIntent.SelectPercentageStyle,
        ViewIntent.SelectAmountStyle,
        ViewIntent.Cancel -> current

        ViewIntent.NoConfiguration -> State.NoConfiguration
    }

    private fun reduce(
        current: State.Available,
        intent: ViewIntent,
    ): State = when (intent) {
        is ViewIntent.ConfigUpdated -> current
        // This and the next three branches copy every field and change a single flag; mutate spots
        // that change and sends the matching manager action.
        ViewIntent.DisableTipping -> State.Available(
            isTippingEnabled = false,
            isRefundTippingEnabled = current.isRefundTippingEnabled,
            isRefundTippingAvailable = current.isRefundTippingAvailable,
            activeStyle = current.activeStyle,
            availableStyles = current.availableStyles
        )
        ViewIntent.EnableTipping -> State.Available(
            isTippingEnabled = true,
            isRefundTippingEnabled = current.isRefundTippingEnabled,
            isRefundTippingAvailable = current.isRefundTippingAvailable,
            activeStyle = current.activeStyle,
            availableStyles = current.availableStyles
        )
        ViewIntent.DisableRefundTipping -> State.Available(
            isTippingEnabled = current.isTippingEnabled,
            isRefundTippingEnabled = false,
            isRefundTippingAvailable = current.isRefundTippingAvailable,
            activeStyle = current.activeStyle,
            availableStyles = current.availableStyles
        )
        ViewIntent.EnableRefundTipping -> State.Available(
            isTippingEnabled = current.isTippingEnabled,
            isRefundTippingEnabled = true,
            isRefundTippingAvailable = current.isRefundTippingAvailable,
            activeStyle = current.activeStyle,
            availableStyles = current.availableStyles
        )
        // After Available, the Loading and NoConfiguration intents from the observer are ignored,
        // so a reload does not hide the loaded settings.
        ViewIntent.Loading -> current
        ViewIntent.NoConfiguration -> current
        // Picks the first style that is not Percent. With [Percent, X] this gives X; if every
        // style is Percent, activeStyle becomes null and mutate sends no style action.
        ViewIntent.SelectAmountStyle -> State.Available(
            isTippingEnabled = current.isTippingEnabled,
            isRefundTippingEnabled = current.isRefundTippingEnabled,
            isRefundTippingAvailable = current.isRefundTippingAvailable,
            activeStyle = current.availableStyles.find {
                it !is GratuityRequestType.Percent
            },
            availableStyles = current.availableStyles
        )
        // Picks the first Percent style, or null when the list has none.
        ViewIntent.SelectPercentageStyle -> State.Available(
            isTippingEnabled = current.isTippingEnabled,
            isRefundTippingEnabled = current.isRefundTippingEnabled,
            isRefundTippingAvailable = current.isRefundTippingAvailable,
            activeStyle = current.availableStyles.find {
                it is GratuityRequestType.Percent
            },
            availableStyles = current.availableStyles
        )
        ViewIntent.Cancel -> current
    }

    /**
     * Reads the delegate each time instead of keeping a field, so both constructors work the same
     * way.
     */
    private fun getPaymentConfigurationManager() = paymentConfigurationManagerDelegate.value

    /**
     * Runs the reducer inside the state holder's update and logs each transition along with the
     * intent that caused it.
     */
    fun intent(intent: ViewIntent) {
        _state.update { state ->
            reduce(state, intent).also {
                Log.tippingSettingsViewModel.d("State: $state -> $it Intent: $intent")
            }
        }
    }

    /**
     * Called with each pair of old and new states; it holds the side effects so that reduce can
     * stay a pure function.
     */
    internal fun mutate(
        old: State,
        state: State,
    ) {
        // Actions are sent only for changes between two Available states, so the first Available
        // built from the configuration does not echo its own values back to the manager.
        if (old is State.Available && state is State.Available) {
            if (old.isTippingEnabled != state.isTippingEnabled) {
                getPaymentConfigurationManager().action(
                    if (state.isTippingEnabled)
                        PaymentConfigurationManager.Action.EnableTipping(ReaderModel.DatecsV2)
                    else
                        PaymentConfigurationManager.Action.DisableTipping(ReaderModel.DatecsV2)
                )
            }

            if (old.isRefundTippingEnabled != state.isRefundTippingEnabled) {
                getPaymentConfigurationManager().action(
                    if (state.isRefundTippingEnabled) {
                        // The analytics event is reported while the action argument is being
                        // built, so it goes out before the action is dispatched.
                        reportRefundTippingEnabled()
                        PaymentConfigurationManager.Action.EnableRefundTipping
                    } else {
                        reportRefundTippingDisabled()
                        PaymentConfigurationManager.Action.DisableRefundTipping
                    }
                )
            }

            // Styles are compared by hexCode, not by equality; if both are null, nothing is sent.
            if (old.activeStyle?.hexCode != state.activeStyle?.hexCode) {
                // A null new style sends no action, so the manager keeps its earlier style.
                state.activeStyle?.let {
                    getPaymentConfigurationManager().action(
                        PaymentConfigurationManager.Action.SelectSettingsTippingStyle(
                            ReaderModel.DatecsV2,
                            it
                        )
                    )
                }
            }
        }

        // Loading can only become Available once and Available never goes back to Loading, so this
        // view event fires at most once per view model.
        if (old is State.Loading && state is State.Available) {
            reportViewedTippingSettings(state.isTippingEnabled)
        }
    }

    /**
     * This and the next helper report the refund tipping toggle for DatecsV2 through the shared
     * analytics reporter; they differ only in the flag.
     */
    private fun reportRefundTippingDisabled() = InternalDependencyHolder
        .instance
        .analyticsReporter
        .report(
            InternalAnalyticsReporter.Event.ActivateRefundTippingToggled(
                false,
                ReaderModel.DatecsV2
            )
        )

    private fun reportRefundTippingEnabled() = InternalDependencyHolder.instance
        .analyticsReporter
        .report(
            InternalAnalyticsReporter.Event.ActivateRefundTippingToggled(
                true,
                ReaderModel.DatecsV2
            )
        )

    /**
     * Sends whether tipping was enabled at the moment the loaded settings were first shown.
     */
    private fun reportViewedTippingSettings(tippingEnabled: Boolean) = InternalDependencyHolder
        .instance
        .analyticsReporter
        .report(
            InternalAnalyticsReporter.Event.ViewedTippingSettings(
                tippingEnabled,
                ReaderModel.DatecsV2
            )
        )

    /**
     * Screen states: Loading, the two final states NoConfiguration and NotAvailable, and
     * Available, which holds the editable settings.
     */
    sealed class State {
        object Loading : State()
        object NoConfiguration : State()
        object NotAvailable : State()
        // availableStyles never changes after it is created; only activeStyle and the two enabled
        // flags change through intents.
        data class Available(
            val isTippingEnabled: Boolean,
            val isRefundTippingEnabled: Boolean,
            val isRefundTippingAvailable: Boolean,
            val activeStyle: GratuityRequestType?,
            val availableStyles: List<GratuityRequestType>
        ) : State()
    }

    /**
     * Inputs to the reducer, coming from both the configuration observer and user actions.
     */
    sealed class ViewIntent {
        /**
         * Carries the DatecsV2 gratuity config fields, including isTippingAvailable, which the
         * Loading reducer uses to choose its branch.
         */
        data class ConfigUpdated(
            val isTippingAvailable: Boolean,
            val isTippingEnabled: Boolean,
            val isRefundTippingEnabled: Boolean,
            val isRefundTippingAvailable: Boolean,
            val activeStyle: GratuityRequestType?,
            val availableStyles: List<GratuityRequestType>
        ) : ViewIntent()

        object EnableTipping : ViewIntent()
        object EnableRefundTipping : ViewIntent()
        object DisableTipping : ViewIntent()
        object DisableRefundTipping : ViewIntent()
        object Loading : ViewIntent()
        object NoConfiguration : ViewIntent()
        object SelectAmountStyle : ViewIntent()
        object SelectPercentageStyle : ViewIntent()
        /**
         * Cancel is accepted in every state but always leaves the state unchanged.
         */
        object Cancel : ViewIntent()
    }
}
