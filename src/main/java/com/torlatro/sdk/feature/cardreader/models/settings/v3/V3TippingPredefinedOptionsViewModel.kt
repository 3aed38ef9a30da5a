package com.torlatro.sdk.feature.cardreader.models.settings.v3

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.KeyPadType

import java.util.Currency

// Maximum number of digits an option value may have
private const val MAX_INPUT_LENGTH = 3

/**
 * Takes the manager as a Lazy so it is resolved only when first needed.
 */
class V3TippingPredefinedOptionsViewModel private constructor(
    initialOptions: List<Int?>,
    currency: Currency,
    initialEditMode: EditMode,
    maxPercentage : Int,
    paymentManager: Lazy<PaymentConfigurationManager>
) : ViewModel() {

    constructor(
        initialOptions: List<Int?>,
        currency: Currency,
        initialEditMode: EditMode,
        maxPercentage : Int,
        paymentConfigurationManager: PaymentConfigurationManager,
    ) : this(initialOptions, currency, initialEditMode, maxPercentage, lazyOf(paymentConfigurationManager))

    /**
     * Used by Factory. The manager is looked up in TorlatroGlobalContext only when mutate first
     * pushes presets.
     */
    private constructor(
        initialOptions: List<Int?>,
        currency: Currency,
        initialEditMode: EditMode,
        maxPercentage : Int
    ) : this(
        initialOptions,
        currency,
        initialEditMode,
        maxPercentage,
        lazy { TorlatroGlobalContext.get(KeyTag(PaymentConfigurationManager::class.java), null) }
    )

    /**
     * The mode in which the entire screen is being edited
     */
    enum class EditMode {
        /**
         * The config options are percentages
         */
        PERCENT,

        /**
         * The config options are amounts in the given [Currency]
         */
        AMOUNT;

        companion object {
            /**
             * Throws for an ordinal outside 0..1.
             */
            fun modeByOrdinal(ordinal: Int) = values()[ordinal]
        }
    }

    /**
     * The state of the View
     */
    sealed class State {
        /**
         * Currently, not in editing mode
         */
        class Updated(
            val options: List<Int?>,
            val currency: Currency,
            val editMode: EditMode,
            val maxPercentage: Int
        ) : State()

        /**
         * Currently, are in editing mode
         */
        data class EditPredefinedOptions(
            val initialOptions: List<Int?>,
            val modifiedOptions: List<Int?>,
            val currency: Currency,
            val maxPercentage: Int,
            val editMode: EditMode,
            val editErrors: List<EditError>
        ) : State()
    }

    /**
     * Intents that the View can fire in order to update the [State]
     */
    sealed class ViewIntent {
        /**
         * Enter in editing mode
         */
        object StartEdit : ViewIntent()

        /**
         * Change the whole edit mode to percent or amount
         */
        class ChangeEditMode(val editMode: EditMode) : ViewIntent()

        /**
         * Update only a single option value
         *
         * @property type The clicked key on the keypad
         * @property index The index of the option in the options list
         * @property value The value of the clicked key
         */
        class UpdateOptionValue(val type: KeyPadType, val index: Int, val value: Int?) : ViewIntent()

        /**
         * Confirm the edited options
         */
        object ConfirmEdit : ViewIntent()

        /**
         * Cancel the operation
         */
        object CancelEdit : ViewIntent()
    }

    /**
     * The possible errors that can happen when a value is set in editing mode
     */
    enum class EditError {
        /**
         * No errors
         */
        NONE,

        /**
         * The value is empty
         */
        EMPTY,

        /**
         * The option value is lower than 1
         */
        GRATUITY_TOO_LOW,

        /**
         * The option value is higher than the maximum percentage
         */
        GRATUITY_TOO_HIGH
    }

    private val paymentConfigurationManager by paymentManager

    /**
     * mutate is handed to the state so that changes to the state can trigger side effects.
     */
    private val _state = MutableState.create<State>(
        State.Updated(initialOptions, currency, initialEditMode, maxPercentage),
        this::mutate
    )

    val state = _state.toLiveData()

    fun intent(intent: ViewIntent) {
        _state.update {
            it.reduce(intent).apply {
                // Logs the previous state, the new state and the intent on every update.
                Log.V3TippingPredefinedOptionsViewModel.d("State: $it -> $this Intent: $intent")
            }
        }
    }

    /**
     * Presets are pushed only when leaving edit mode with options that differ from those at
     * StartEdit. Cancelling or confirming unchanged values pushes nothing, and a mode change alone
     * is never sent.
     */
    internal fun mutate(oldState: State, newState: State) {
        when {
            oldState is State.EditPredefinedOptions
                    && newState is State.Updated
                    && oldState.initialOptions != newState.options ->
                paymentConfigurationManager.action(
                    PaymentConfigurationManager.Action.UpdateTippingPresets(ReaderModel.DatecsV3, newState.options.filterNotNull())
                )
            else -> Unit
        }
    }

    internal fun State.reduce(intent: ViewIntent): State = when (this) {
        is State.Updated -> reduce(intent)
        is State.EditPredefinedOptions -> reduce(intent)
    }

    private fun State.Updated.reduce(intent: ViewIntent): State = when (intent) {
        // Both lists start equal, with one NONE error per option, so errors stay index-aligned
        // with options.
        ViewIntent.StartEdit -> State.EditPredefinedOptions(
            initialOptions = options,
            modifiedOptions = options,
            currency,
            maxPercentage,
            editMode,
            List(options.size) { EditError.NONE }
        )
        else -> this
    }

    private fun State.EditPredefinedOptions.reduce(intent: ViewIntent): State = when (intent) {
        is ViewIntent.ChangeEditMode -> copy(editMode = intent.editMode)
        is ViewIntent.UpdateOptionValue -> {
            // Only the option at intent.index changes. An index outside the list leaves every
            // option as it was.
            val newModifiedOptions = modifiedOptions.mapIndexed { index, oldValue ->
                val newValue = when {
                    index != intent.index -> oldValue
                    // Appends the digit while the value stays within MAX_INPUT_LENGTH digits: 12
                    // then 5 gives 125, and 125 then 7 stays 125. A leading zero is dropped, so 0
                    // then 5 gives 5.
                    intent.type == KeyPadType.RAW && oldValue.toStringOrBlank().length + 1 <= MAX_INPUT_LENGTH ->
                        (oldValue.toStringOrBlank() + intent.value).toInt()

                    // 125 becomes 12. A single digit becomes empty (null), and null stays null.
                    intent.type == KeyPadType.BACK -> oldValue.toString().dropLast(1).toIntOrNull()
                    // Needs at most one existing digit: 5 becomes 500, empty becomes 0, and 12 is
                    // unchanged.
                    intent.type == KeyPadType.DOUBLE_ZERO && oldValue.toStringOrBlank().length + 2 <= MAX_INPUT_LENGTH ->
                        (oldValue.toStringOrBlank() + "00").toInt()

                    else -> oldValue
                }
                newValue
            }
            // Only the edited option is revalidated. Other options keep their earlier errors.
            val newEditErrors = editErrors.mapIndexed { index, error ->
                val value = newModifiedOptions[index]
                if (index != intent.index) error
                else when {
                    // Empty after BACK removes the last digit. A value of 0, for example from
                    // DOUBLE_ZERO on an empty value, gives GRATUITY_TOO_LOW.
                    value == null -> EditError.EMPTY
                    value < 1 -> EditError.GRATUITY_TOO_LOW
                    value > maxPercentage -> EditError.GRATUITY_TOO_HIGH
                    else -> EditError.NONE
                }
            }
            copy(
                modifiedOptions = newModifiedOptions,
                editErrors = newEditErrors
            )
        }
        is ViewIntent.ConfirmEdit -> State.Updated(modifiedOptions.toList(), currency, editMode, maxPercentage)
        // Discards the edits, so mutate sees the original options and pushes nothing.
        ViewIntent.CancelEdit -> State.Updated(initialOptions, currency, editMode, maxPercentage)
        else -> this
    }

    /**
     * A null option counts as zero digits, so typing starts from an empty value.
     */
    private fun Int?.toStringOrBlank() = this?.toString().orEmpty()

    class Factory(
        private val initialOptions: List<Int?>,
        private val currency: Currency,
        private val maxPercentage: Int,
        private val initialEditMode: EditMode
    ) : ViewModelProvider.Factory {
        // The cast is unchecked: this always builds this view model, whatever modelClass is asked
        // for.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = V3TippingPredefinedOptionsViewModel(
            initialOptions = initialOptions,
            currency = currency,
            initialEditMode = initialEditMode,
            maxPercentage = maxPercentage
        ) as T
    }
}
