/*
 * Keeps the editable list of predefined tipping options as a two-state machine and pushes
 * confirmed changes to the payment configuration manager. Callers send ViewIntent values to
 * intent, which reduces the current State inside the shared MutableState, logs the step, and
 * exposes the result as LiveData. StartEdit moves from Updated into EditPredefinedOptions, where
 * keypad input edits one slot at a time, and ConfirmEdit or CancelEdit return to Updated. The
 * mutate callback sends presets only when an edit session ends with a changed list.
 */
package com.torlatro.sdk.feature.cardreader.models.settings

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

class TerminalTippingPredefinedOptionsViewModel private constructor(
    initialOptions: List<Int?>,
    currency: Currency,
    initialEditMode: EditMode,
    maxPercentage: Int,
    private val paymentConfigurationManagerDelegate: Lazy<PaymentConfigurationManager>
) : ViewModel() {

    /**
     * Reads through the delegate on each access; for a Factory-built instance the first read does
     * the global context lookup.
     */
    private val paymentConfigurationManager: PaymentConfigurationManager
        get() = paymentConfigurationManagerDelegate.value

    constructor(
        initialOptions: List<Int?>,
        currency: Currency,
        initialEditMode: EditMode,
        maxPercentage: Int,
        paymentConfigurationManager: PaymentConfigurationManager
    ) : this(
        initialOptions,
        currency,
        initialEditMode,
        maxPercentage,
        lazyOf(paymentConfigurationManager)
    )

    /**
     * Called only by Factory; the manager is looked up in TorlatroGlobalContext when mutate first
     * needs it.
     */
    private constructor(
        initialOptions: List<Int?>,
        currency: Currency,
        initialEditMode: EditMode,
        maxPercentage: Int
    ) : this(
        initialOptions,
        currency,
        initialEditMode,
        maxPercentage,
        lazy { TorlatroGlobalContext.get(KeyTag(PaymentConfigurationManager::class.java), null) }
    )

    /**
     * Starts in Updated with the given options; mutate is registered alongside the initial state.
     */
    private val _state =
        MutableState.create<State>(
            State.Updated(
                initialOptions,
                currency,
                initialEditMode,
                maxPercentage
            ),
            ::mutate
        )

    val state = _state.toLiveData()

    /**
     * Acts only on the EditPredefinedOptions to Updated step when the list differs. CancelEdit
     * restores initialOptions, so it never sends, and every other step does nothing.
     */
    internal fun mutate(old: State, state: State) = when {
        // Null slots are dropped, so [10, null, 20] is sent as [10, 20].
        old is State.EditPredefinedOptions && state is State.Updated
                && old.initialOptions != state.options ->
            paymentConfigurationManager.action(
                PaymentConfigurationManager.Action.UpdateTippingPresets(
                    readerModel = ReaderModel.DatecsTouchV1,
                    percentages = state.options.filterNotNull()
                )
            )
        else -> Unit
    }

    /**
     * StartEdit seeds both lists with the current options and one NONE error per slot, keeping
     * editErrors aligned by index; other intents leave Updated unchanged.
     */
    private fun reduce(current: State.Updated, intent: ViewIntent) = when (intent) {
        ViewIntent.StartEdit -> State.EditPredefinedOptions(
            initialOptions = current.options,
            modifiedOptions = current.options,
            maxPercentage = current.maxPercentage,
            editMode = current.editMode,
            currency = current.currency,
            editErrors = List(current.options.size) { EditError.NONE }
        )
        else -> current
    }

    /**
     * Null renders as empty, so length checks and appends treat an empty slot as having no digits.
     */
    private fun Int?.toStringOrBlank() = this?.toString() ?: ""

    private fun reduce(current: State.EditPredefinedOptions, intent: ViewIntent) = when (intent) {
        is ViewIntent.ChangeEditMode -> {
            current.copy(editMode = intent.editMode)
        }
        is ViewIntent.UpdateOptionValue -> {
            val modifiedOptions = current.modifiedOptions.mapIndexed { index, oldValue ->
                when (index) {
                    intent.index -> when (intent.type) {
                        // Removes the last digit: 15 becomes 1 and 5 becomes null; a null slot
                        // does not parse, so it stays null.
                        KeyPadType.BACK -> oldValue.toString()
                            .dropLast(1)
                            .toIntOrNull()
                        KeyPadType.RAW -> {
                            // Appends one digit while the result fits MAX_INPUT_LENGTH: 12 plus 5
                            // gives 125, 125 plus any digit stays 125, and an empty slot plus 0
                            // gives 0.
                            if (oldValue.toStringOrBlank().length + 1 <= MAX_INPUT_LENGTH) {
                                "${oldValue.toStringOrBlank()}${intent.value}".toInt()
                            } else {
                                oldValue
                            }
                        }
                        KeyPadType.DOUBLE_ZERO -> {
                            // Appends two zeros if room remains: 5 becomes 500, empty becomes 0,
                            // and 12 is kept because four digits exceed the limit.
                            if (oldValue.toStringOrBlank().length + 2 <= MAX_INPUT_LENGTH) {
                                "${oldValue.toStringOrBlank()}00".toInt()
                            } else {
                                oldValue
                            }
                        }
                        else -> oldValue
                    }
                    else -> oldValue
                }
            }
            // Only the edited slot is revalidated; with maxPercentage 30, entering 45 yields
            // GRATUITY_TOO_HIGH and 0 yields GRATUITY_TOO_LOW.
            val errors = current.editErrors.mapIndexed { index, oldValue ->
                val newValue = modifiedOptions[index]
                when (index) {
                    intent.index -> {
                        when {
                            newValue == null -> EditError.EMPTY
                            newValue < 1 -> EditError.GRATUITY_TOO_LOW
                            newValue > current.maxPercentage -> EditError.GRATUITY_TOO_HIGH
                            else -> EditError.NONE
                        }
                    }
                    else -> oldValue
                }
            }
            current.copy(modifiedOptions = modifiedOptions, editErrors = errors)
        }
        is ViewIntent.ConfirmEdit -> {
            // Commits modifiedOptions as they stand, including null slots, keeping the chosen edit
            // mode.
            State.Updated(
                options = current.modifiedOptions.toList(),
                editMode = current.editMode,
                currency = current.currency,
                maxPercentage = current.maxPercentage
            )
        }
        ViewIntent.CancelEdit -> {
            // Restores the list from the start of the session while keeping any edit mode chosen
            // during editing.
            State.Updated(
                options = current.initialOptions,
                editMode = current.editMode,
                currency = current.currency,
                maxPercentage = current.maxPercentage
            )
        }
        else -> current
    }

    /**
     * Intents that do not apply to the current state return the same object.
     */
    internal fun reduce(current: State, intent: ViewIntent): State = when (current) {
        is State.Updated -> reduce(current, intent)
        is State.EditPredefinedOptions -> reduce(current, intent)
    }

    /**
     * Replaces the shared state with the reduced result and logs old state, new state and intent.
     */
    fun intent(intent: ViewIntent) = _state.update {
        reduce(it, intent).also { state ->
            Log.terminalTippingPredefinedOptionsViewModel.d(
                "State: $it -> $state Intent: $intent"
            )
        }
    }

    enum class EditMode {
        PERCENT, AMOUNT;

        /**
         * Indexes values(), so 0 is PERCENT, 1 is AMOUNT, and any other ordinal throws
         * ArrayIndexOutOfBoundsException.
         */
        companion object {
            /**
             * Gets the [EditMode] enum value from the given [ordinal] number
             */
            fun modeByOrdinal(ordinal: Int) = values()[ordinal]
        }
    }

    sealed class State {
        class Updated(
            val options: List<Int?>,
            val currency: Currency,
            val editMode: EditMode,
            val maxPercentage: Int

        ) : State()

        data class EditPredefinedOptions(
            val initialOptions: List<Int?>,
            val modifiedOptions: List<Int?>,
            val currency: Currency,
            val maxPercentage: Int,
            val editMode: EditMode,
            val editErrors: List<EditError>
        ) : State()
    }

    sealed class ViewIntent {
        object StartEdit : ViewIntent()
        class ChangeEditMode(val editMode: EditMode) : ViewIntent()
        /**
         * value is the digit appended for RAW and is unused by BACK and DOUBLE_ZERO.
         */
        class UpdateOptionValue(
            val type: KeyPadType,
            val index: Int,
            val value: Int?
        ) : ViewIntent()

        object ConfirmEdit : ViewIntent()
        object CancelEdit : ViewIntent()
    }

    /**
     * Marks a valid slot, an empty one, one below 1, or one above maxPercentage.
     */
    enum class EditError {
        NONE,
        EMPTY,
        GRATUITY_TOO_LOW,
        GRATUITY_TOO_HIGH
    }

    class Factory(
        private val initialOptions: List<Int?>,
        private val currency: Currency,
        private val maxPercentage: Int,
        private val initialEditMode: EditMode
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and builds this view model through an unchecked cast.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>) =
            TerminalTippingPredefinedOptionsViewModel(
                initialOptions,
                currency,
                initialEditMode,
                maxPercentage
            ) as T
    }
}
