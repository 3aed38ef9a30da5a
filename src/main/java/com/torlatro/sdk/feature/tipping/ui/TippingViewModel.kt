/*
 * Drives a tipping screen as a state machine: the UI sends ViewIntent values to intent(), which
 * runs reduce on the current State and stores the State it returns. A Start intent picks the first
 * screen from the GratuityRequestType: direct keypad entry, an offer to tip, or a list of
 * percentage presets with custom percent or amount entry. Pay checks the tip with
 * GratuityAmountValidator and either ends in TipAmountEntered or moves to a NotValid state that
 * the next edit clears. Cancel, Continue and the accessibility intents move between screens, and
 * several states keep an earlier ChooseTipping or whole State so they can return to it.
 */
package com.torlatro.sdk.feature.tipping.ui

import androidx.lifecycle.ViewModel
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator
import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator.Result
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.KeyPadType
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.ViewIntent.*
import com.torlatro.sdk.feature.tipping.ui.keypad.KeyPad
import java.util.Currency
import kotlin.math.pow

/**
 * Holds one State at a time and changes it only through intent(). Each reduce overload takes the
 * current State and returns either a new State or the same instance when the intent does not apply
 * there. No reduce overload keeps any other state. The internal constructor lets a different
 * GratuityAmountValidator be passed in.
 */
class TippingViewModel internal constructor(private val validator: GratuityAmountValidator) : ViewModel() {
    /**
     * With no arguments, this constructor gets its validator from
     * GratuityAmountValidator.create().
     */
    constructor() : this(validator = GratuityAmountValidator.create())

    /**
     * Starts in Initial, so a Start intent is needed before the keypad or Pay can do anything;
     * KeypadEvent and PayButtonClicked throw AssertionError in Initial.
     */
    private val _state: MutableState<State> = MutableState.create(State.Initial)
    /**
     * Observers read the screen state from here; in this class only intent() writes to _state.
     */
    val state = _state.toLiveData()

    /**
     * Single entry point for UI events; it logs the intent and then replaces the state with the
     * result of reduce.
     */
    fun intent(intent: ViewIntent) {
        Log.tippingViewModel.d("Intent: $intent")
        // The update lambda gets the old state and returns the new one; the log line shows both,
        // using each State's toString.
        _state.update { current -> reduce(current, intent).also { Log.tippingViewModel.d("State: $current -> $it. Action: $intent") } }
    }

    /**
     * Each branch smart-casts the intent and calls the reduce overload for that type. The when is
     * exhaustive over the sealed ViewIntent, so a new intent type will not compile until it gets a
     * branch here and an overload below.
     */
    internal fun reduce(current: State, intent: ViewIntent): State = when (intent) {
        is Start -> reduce(current, intent)
        is AcceptTippingOffer -> reduce(current, intent)
        is DeclineTippingOffer -> reduce(current, intent)
        is KeypadEvent -> reduce(current, intent)
        is PayButtonClicked -> reduce(current, intent)
        is OptionSelected -> reduce(current, intent)
        is CustomOption -> reduce(current, intent)
        is PlusButtonClicked -> reduce(current, intent)
        is MinusButtonClicked -> reduce(current, intent)
        is SwitchToAmount -> reduce(current, intent)
        is SwitchToPercent -> reduce(current, intent)
        is Cancel -> reduce(current, intent)
        is Continue -> reduce(current, intent)
        is CancelAccessibilityMode -> reduce(current, intent)
        is HideAvailableAccessibilityModes -> reduce(current, intent)
        is SelectAccessibilityMode -> reduce(current, intent)
        is ShowAvailableAccessibilityModes -> reduce(current, intent)
    }

    /**
     * Builds the first real screen from a Start intent. Any state other than Initial or
     * SelectAccessibilityMode ignores Start, so a second Start during entry changes nothing.
     */
    private fun reduce(current: State, start: Start) = when {
        // The request type picks the screen. Total goes straight to keypad entry, Extra first
        // offers tipping, and Percent lists presets built from type.options. When useCents is
        // true, currencyFraction is 1 and each key enters one minor unit; otherwise each key
        // enters a whole unit (100 minor units for a two-digit currency).
        current == State.Initial || current is State.SelectAccessibilityMode -> when (val type = start.type) {
            is GratuityRequestType.Total -> State.EnteringTipAmount(
                amount = start.amount,
                currency = start.currency,
                gratuity = 0L,
                maxPercentage = start.maxPercentage,
                useCents = start.useCents,
                canSkip = true,
                currencyFraction = if (start.useCents) 1L else getFractionMultiplier(start.currency),
                type = start.type,
                supportedAccessibilityModes = start.supportedAccessibilityModes
            )
            is GratuityRequestType.Extra -> State.OfferTipping(
                amount = start.amount,
                currency = start.currency,
                maxPercentage = start.maxPercentage,
                useCents = start.useCents,
                supportedAccessibilityModes = start.supportedAccessibilityModes,
                type = start.type
            )
            is GratuityRequestType.Percent -> State.ChooseTipping(
                amount = start.amount,
                currency = start.currency,
                maxPercentage = start.maxPercentage,
                useCents = start.useCents,
                type = start.type,
                options = type.options.toPresets(start.amount),
                supportedAccessibilityModes = start.supportedAccessibilityModes,
                accessibilityModeType = start.accessibilityModeType
            )
        }
        else -> current
    }

    /**
     * Accepting the offer only works from OfferTipping. It opens keypad entry at zero with canSkip
     * true and recomputes currencyFraction the same way Start does.
     */
    private fun reduce(current: State, offer: AcceptTippingOffer) = when (current) {
        is State.Initial -> current
        is State.OfferTipping -> State.EnteringTipAmount(
            amount = current.amount,
            currency = current.currency,
            gratuity = 0L,
            maxPercentage = current.maxPercentage,
            useCents = current.useCents,
            canSkip = true,
            currencyFraction = if (current.useCents) 1L else getFractionMultiplier(current.currency),
            type = current.type,
            supportedAccessibilityModes = current.supportedAccessibilityModes
        )
        else -> current
    }

    /**
     * Declining gives a zero tip. isPreset is false when declined from the offer screen and true
     * when declined from the preset list, so later code can tell the two apart.
     */
    private fun reduce(current: State, offer: DeclineTippingOffer) = when (current) {
        is State.OfferTipping -> State.TipAmountEntered(gratuity = 0L, type = current.type, isPreset = false)
        is State.ChooseTipping -> State.TipAmountEntered(gratuity = 0L, type = current.type, isPreset = true)
        else -> current
    }

    /**
     * Applies one key press to whichever entry screen is showing. Amount screens scale keys by
     * currencyFraction; the custom percent screens use multiplier 1, so their gratuity is a whole
     * percentage. A NotValid state always moves back to its Entering state, even when the key
     * leaves the value unchanged, which clears the error. An unchanged value on an Entering state
     * returns the same instance.
     */
    private fun reduce(current: State, event: KeypadEvent): State = when (current) {
        is State.Initial -> throw AssertionError()
        is State.EnteringTipAmount -> editGratuityValue(current.gratuity, event.event, current.currencyFraction).let { gratuity ->
            if (gratuity == current.gratuity) current
            else State.EnteringTipAmount(
                amount = current.amount,
                currency = current.currency,
                gratuity = gratuity,
                maxPercentage = current.maxPercentage,
                useCents = current.useCents,
                canSkip = gratuity == 0L,
                currencyFraction = current.currencyFraction, type = current.type,
                supportedAccessibilityModes = current.supportedAccessibilityModes
            )
        }
        is State.NotValidTipAmount -> editGratuityValue(current.gratuity, event.event, current.currencyFraction).let { gratuity ->
            State.EnteringTipAmount(
                amount = current.amount,
                currency = current.currency,
                gratuity = gratuity,
                maxPercentage = current.maxPercentage,
                useCents = current.useCents,
                canSkip = gratuity == 0L,
                currencyFraction = current.currencyFraction, type = current.type,
                supportedAccessibilityModes = current.supportedAccessibilityModes
            )
        }
        is State.EnteringCustomPercentOption -> editGratuityValue(current.gratuity, event.event).let { gratuity ->
            if (gratuity == current.gratuity) return current
            // The return inside let leaves reduce itself, so an ignored key returns the same
            // instance. Otherwise total is rebuilt from the percentage: amount 2000 with gratuity
            // 15 gives 2000 + 300 = 2300.
            State.EnteringCustomPercentOption(
                amount = current.amount,
                currency = current.currency,
                gratuity = gratuity,
                total = addPercents(current.amount, gratuity),
                maxPercentage = current.maxPercentage,
                type = current.type,
                useCents = current.useCents,
                options = current.options,
                supportedAccessibilityModes = current.supportedAccessibilityModes,
                accessibilityModeType = current.accessibilityModeType
            )
        }
        is State.NotValidCustomPercentOption -> editGratuityValue(current.gratuity, event.event).let { gratuity ->
            State.EnteringCustomPercentOption(
                amount = current.amount,
                currency = current.currency,
                gratuity = gratuity,
                total = addPercents(current.amount, gratuity),
                maxPercentage = current.maxPercentage,
                type = current.type,
                useCents = current.useCents,
                options = current.options,
                supportedAccessibilityModes = current.supportedAccessibilityModes,
                accessibilityModeType = current.accessibilityModeType
            )
        }
        is State.EnteringCustomAmountOption -> editGratuityValue(current.gratuity, event.event, current.currencyFraction).let { gratuity ->
            if (gratuity == current.gratuity) return current
            // Here gratuity is already an amount in the same units as amount, so total is their
            // plain sum: 2000 + 350 = 2350.
            State.EnteringCustomAmountOption(
                amount = current.amount,
                currency = current.currency,
                gratuity = gratuity,
                total = current.amount + gratuity,
                maxPercentage = current.maxPercentage,
                type = current.type,
                useCents = current.useCents,
                currencyFraction = current.currencyFraction,
                options = current.options,
                supportedAccessibilityModes = current.supportedAccessibilityModes,
                accessibilityModeType = current.accessibilityModeType
            )
        }
        is State.NotValidCustomAmountOption -> editGratuityValue(current.gratuity, event.event, current.currencyFraction).let { gratuity ->
            State.EnteringCustomAmountOption(
                amount = current.amount,
                currency = current.currency,
                gratuity = gratuity,
                total = current.amount + gratuity,
                maxPercentage = current.maxPercentage,
                type = current.type,
                useCents = current.useCents,
                currencyFraction = current.currencyFraction,
                options = current.options,
                supportedAccessibilityModes = current.supportedAccessibilityModes,
                accessibilityModeType = current.accessibilityModeType
            )
        }
        else -> current
    }

    /**
     * A preset carries a percentage in option.gratuity; toGratuityAmount turns it into an amount
     * before validation. Only ChooseTipping reacts to OptionSelected.
     */
    private fun reduce(current: State, selected: OptionSelected) = when (current) {
        is State.ChooseTipping -> when (validator.validateGratuity(current.type, toGratuityAmount(selected.option.gratuity, current.amount), current.amount, current.maxPercentage)) {
            // The stored gratuity is the converted amount (300 in the example), not the
            // percentage.
            Result.Valid -> State.TipAmountEntered(gratuity = toGratuityAmount(selected.option.gratuity, current.amount), type = current.type, isPreset = true)
            // A preset that validates as TooLow is treated as impossible and throws, which crashes
            // the caller of intent().
            Result.TooLow -> throw AssertionError()
            // A preset above the allowed maximum leaves the list showing unchanged, and no error
            // state is created.
            Result.TooHigh -> current
            // Skipped ends the flow with a zero tip, still marked as a preset choice.
            Result.Skipped -> State.TipAmountEntered(gratuity = 0L, type = current.type, isPreset = true)
        }
        else -> current
    }

    /**
     * Opens custom entry in percent mode at 0% with total equal to amount. The preset options are
     * carried along so Cancel can rebuild the ChooseTipping screen.
     */
    private fun reduce(current: State, option: CustomOption) = when (current) {
        is State.ChooseTipping -> State.EnteringCustomPercentOption(
            amount = current.amount,
            currency = current.currency,
            gratuity = 0L,
            total = current.amount,
            maxPercentage = current.maxPercentage,
            type = current.type,
            useCents = current.useCents,
            options = current.options,
            supportedAccessibilityModes = current.supportedAccessibilityModes,
            accessibilityModeType = current.accessibilityModeType
        )
        else -> current
    }

    /**
     * Steps the custom value up. Percent mode adds one percentage point. Amount mode adds one
     * whole currency unit from getFractionMultiplier, for example 100 minor units for a two-digit
     * currency, whatever useCents is. NotValid states always return to their Entering state.
     */
    private fun reduce(current: State, plus: PlusButtonClicked): State = when (current) {
        is State.EnteringCustomPercentOption -> increaseGratuityValue(current.gratuity).let { gratuity ->
            if (gratuity == current.gratuity) return current
            // Same shortcut as in the keypad reducer: the return leaves reduce when
            // increaseGratuityValue refused to grow past its limit.
            State.EnteringCustomPercentOption(
                amount = current.amount,
                currency = current.currency,
                gratuity = gratuity,
                total = addPercents(current.amount, gratuity),
                maxPercentage = current.maxPercentage,
                type = current.type,
                useCents = current.useCents,
                options = current.options,
                supportedAccessibilityModes = current.supportedAccessibilityModes,
                accessibilityModeType = current.accessibilityModeType
            )
        }
        is State.NotValidCustomPercentOption -> increaseGratuityValue(current.gratuity).let { gratuity ->
            State.EnteringCustomPercentOption(
                amount = current.amount,
                currency = current.currency,
                gratuity = gratuity,
                total = addPercents(current.amount, gratuity),
                maxPercentage = current.maxPercentage,
                type = current.type,
                useCents = current.useCents,
                options = current.options,
                supportedAccessibilityModes = current.supportedAccessibilityModes,
                accessibilityModeType = current.accessibilityModeType
            )
        }
        is State.EnteringCustomAmountOption -> increaseGratuityValue(current.gratuity, getFractionMultiplier(current.currency)).let { gratuity ->
            if (gratuity == current.gratuity) return current
            // total is kept equal to amount plus gratuity after each step, so the screen never
            // shows a stale total.
            State.EnteringCustomAmountOption(
                amount = current.amount,
                currency = current.currency,
                gratuity = gratuity,
                total = current.amount + gratuity,
                maxPercentage = current.maxPercentage,
                type = current.type,
                useCents = current.useCents,
                currencyFraction = current.currencyFraction,
                options = current.options,
                supportedAccessibilityModes = current.supportedAccessibilityModes,
                accessibilityModeType = current.accessibilityModeType
            )
        }
        is State.NotValidCustomAmountOption -> increaseGratuityValue(current.gratuity, getFractionMultiplier(current.currency)).let { gratuity ->
            State.EnteringCustomAmountOption(
                amount = current.amount,
                currency = current.currency,
                gratuity = gratuity,
                total = current.amount + gratuity,
                maxPercentage = current.maxPercentage,
                type = current.type,
                useCents = current.useCents,
                currencyFraction = current.currencyFraction,
                options = current.options,
                supportedAccessibilityModes = current.supportedAccessibilityModes,
                accessibilityModeType = current.accessibilityModeType
            )
        }
        else -> current
    }

    /**
     * Mirrors PlusButtonClicked, but decreaseGratuityValue never goes below zero. At 0 the value
     * is unchanged, so an Entering state returns the same instance.
     */
    private fun reduce(current: State, plus: MinusButtonClicked): State = when (current) {
        is State.EnteringCustomPercentOption -> decreaseGratuityValue(current.gratuity).let { gratuity ->
            if (gratuity == current.gratuity) return current
            // For example, 1% minus one step gives 0% and total equal to amount; a second press at
            // 0% returns the same instance.
            State.EnteringCustomPercentOption(
                amount = current.amount,
                currency = current.currency,
                gratuity = gratuity,
                total = addPercents(current.amount, gratuity),
                maxPercentage = current.maxPercentage,
                type = current.type,
                useCents = current.useCents,
                options = current.options,
                supportedAccessibilityModes = current.supportedAccessibilityModes,
                accessibilityModeType = current.accessibilityModeType
            )
        }
        is State.NotValidCustomPercentOption -> decreaseGratuityValue(current.gratuity).let { gratuity ->
            State.EnteringCustomPercentOption(
                amount = current.amount,
                currency = current.currency,
                gratuity = gratuity,
                total = addPercents(current.amount, gratuity),
                maxPercentage = current.maxPercentage,
                type = current.type,
                useCents = current.useCents,
                options = current.options,
                supportedAccessibilityModes = current.supportedAccessibilityModes,
                accessibilityModeType = current.accessibilityModeType
            )
        }
        is State.EnteringCustomAmountOption -> decreaseGratuityValue(current.gratuity, getFractionMultiplier(current.currency)).let { gratuity ->
            if (gratuity == current.gratuity) return current
            // In amount mode a 50-minor-unit tip minus a 100-unit step clamps to 0 rather than
            // going negative.
            State.EnteringCustomAmountOption(
                amount = current.amount,
                currency = current.currency,
                gratuity = gratuity,
                total = current.amount + gratuity,
                maxPercentage = current.maxPercentage,
                type = current.type,
                useCents = current.useCents,
                currencyFraction = current.currencyFraction,
                options = current.options,
                supportedAccessibilityModes = current.supportedAccessibilityModes,
                accessibilityModeType = current.accessibilityModeType
            )
        }
        is State.NotValidCustomAmountOption -> decreaseGratuityValue(current.gratuity, getFractionMultiplier(current.currency)).let { gratuity ->
            State.EnteringCustomAmountOption(
                amount = current.amount,
                currency = current.currency,
                gratuity = gratuity,
                total = current.amount + gratuity,
                maxPercentage = current.maxPercentage,
                type = current.type,
                useCents = current.useCents,
                currencyFraction = current.currencyFraction,
                options = current.options,
                supportedAccessibilityModes = current.supportedAccessibilityModes,
                accessibilityModeType = current.accessibilityModeType
            )
        }
        else -> current
    }

    /**
     * Switching from percent to amount throws away the typed percentage: gratuity resets to 0,
     * total to amount, and currencyFraction is computed again from useCents and the currency.
     */
    private fun reduce(current: State, amount: SwitchToAmount) = when (current) {
        is State.EnteringCustomPercentOption -> State.EnteringCustomAmountOption(
            amount = current.amount,
            currency = current.currency,
            gratuity = 0L,
            total = current.amount,
            maxPercentage = current.maxPercentage,
            type = current.type,
            useCents = current.useCents,
            currencyFraction = if (current.useCents) 1L else getFractionMultiplier(current.currency),
            options = current.options,
            supportedAccessibilityModes = current.supportedAccessibilityModes,
            accessibilityModeType = current.accessibilityModeType
        )
        is State.NotValidCustomPercentOption -> State.EnteringCustomAmountOption(
            amount = current.amount,
            currency = current.currency,
            gratuity = 0L,
            total = current.amount,
            maxPercentage = current.maxPercentage,
            type = current.type,
            useCents = current.useCents,
            currencyFraction = if (current.useCents) 1L else getFractionMultiplier(current.currency),
            options = current.options,
            supportedAccessibilityModes = current.supportedAccessibilityModes,
            accessibilityModeType = current.accessibilityModeType
        )
        else -> current
    }

    /**
     * Switching back to percent also resets to 0%. The percent states have no currencyFraction
     * field, so it is dropped and rebuilt on the next SwitchToAmount.
     */
    private fun reduce(current: State, percent: SwitchToPercent) = when (current) {
        is State.EnteringCustomAmountOption -> State.EnteringCustomPercentOption(
            amount = current.amount,
            currency = current.currency,
            gratuity = 0L,
            total = current.amount,
            maxPercentage = current.maxPercentage,
            type = current.type,
            useCents = current.useCents,
            options = current.options,
            supportedAccessibilityModes = current.supportedAccessibilityModes,
            accessibilityModeType = current.accessibilityModeType
        )
        is State.NotValidCustomAmountOption -> State.EnteringCustomPercentOption(
            amount = current.amount,
            currency = current.currency,
            gratuity = 0L,
            total = current.amount,
            maxPercentage = current.maxPercentage,
            type = current.type,
            useCents = current.useCents,
            options = current.options,
            supportedAccessibilityModes = current.supportedAccessibilityModes,
            accessibilityModeType = current.accessibilityModeType
        )
        else -> current
    }

    /**
     * Validates the tip on whichever entry screen is showing. Valid or Skipped ends in
     * TipAmountEntered with isPreset false; TooHigh or TooLow moves to the matching NotValid state
     * with the result attached. Every other state lists its own branch and returns itself, so this
     * when has no else branch.
     */
    private fun reduce(current: State, clicked: PayButtonClicked) = when (current) {
        is State.Initial -> throw AssertionError()
        is State.EnteringTipAmount -> when (val result = validator.validateGratuity(current.type, current.gratuity, current.amount, current.maxPercentage)) {
            // Skipped always yields a zero tip, whatever gratuity the user had typed.
            Result.Skipped -> State.TipAmountEntered(gratuity = 0L, type = current.type, isPreset = false)
            Result.Valid -> State.TipAmountEntered(gratuity = current.gratuity, type = current.type, isPreset = false)
            // The typed gratuity, currencyFraction and validator result are kept, so the next key
            // press carries on from the same value.
            Result.TooHigh, Result.TooLow -> State.NotValidTipAmount(
                amount = current.amount,
                currency = current.currency,
                gratuity = current.gratuity,
                maxPercentage = current.maxPercentage,
                type = current.type,
                useCents = current.useCents,
                currencyFraction = current.currencyFraction,
                validationResult = result,
                supportedAccessibilityModes = current.supportedAccessibilityModes
            )
        }
        is State.EnteringCustomPercentOption -> when (val result = validator.validateGratuity(current.type, toGratuityAmount(current.gratuity, current.amount), current.amount, current.maxPercentage)) {
            Result.Skipped -> State.TipAmountEntered(gratuity = 0L, type = current.type, isPreset = false)
            // The final tip is the converted amount, so TipAmountEntered always holds an amount
            // and never a percentage.
            Result.Valid -> State.TipAmountEntered(gratuity = toGratuityAmount(current.gratuity, current.amount), type = current.type, isPreset = false)
            // The NotValid percent state keeps the percentage, not the converted amount, so
            // further edits continue in percent units.
            Result.TooLow, Result.TooHigh -> State.NotValidCustomPercentOption(
                amount = current.amount,
                currency = current.currency,
                gratuity = current.gratuity,
                total = current.total,
                maxPercentage = current.maxPercentage,
                type = current.type,
                options = current.options,
                useCents = current.useCents,
                validationResult = result,
                supportedAccessibilityModes = current.supportedAccessibilityModes,
                accessibilityModeType = current.accessibilityModeType
            )
        }
        is State.EnteringCustomAmountOption -> when (val result = validator.validateGratuity(current.type, current.gratuity, current.amount, current.maxPercentage)) {
            Result.Skipped -> State.TipAmountEntered(gratuity = 0L, type = current.type, isPreset = false)
            Result.Valid -> State.TipAmountEntered(gratuity = current.gratuity, type = current.type, isPreset = false)
            // maxAmount is derived for the error screen: amount 2000 with maxPercentage 20 gives
            // 2000 * 20 / 100 = 400, with integer division rounding down.
            Result.TooLow, Result.TooHigh -> State.NotValidCustomAmountOption(
                amount = current.amount,
                currency = current.currency,
                gratuity = current.gratuity,
                total = current.total,
                maxAmount = current.amount * current.maxPercentage / 100,
                maxPercentage = current.maxPercentage,
                type = current.type,
                options = current.options,
                useCents = current.useCents,
                currencyFraction = current.currencyFraction,
                validationResult = result,
                supportedAccessibilityModes = current.supportedAccessibilityModes,
                accessibilityModeType = current.accessibilityModeType
            )
        }
        is State.NotValidTipAmount -> current
        is State.NotValidCustomAmountOption -> current
        is State.NotValidCustomPercentOption -> current
        is State.OfferTipping -> current
        is State.ChooseTipping -> current
        is State.TipAmountEntered -> current
        is State.Cancelled -> current
        is State.SelectAccessibilityMode -> current
        is State.SelectingAccessibilityMode -> current
        is State.HideAccessibilityModeOptions -> current
        is State.ShowAccessibilityModeOptions -> current
    }

    /**
     * Goes back one screen where there is one, otherwise wraps the current state in Cancelled.
     * Keypad entry for an Extra request returns to the offer, while Total and Percent requests
     * cancel outright. Custom entry returns to ChooseTipping with the saved options and drops the
     * typed value. TipAmountEntered, Cancelled and the other accessibility states ignore Cancel.
     */
    private fun reduce(current: State, cancel: Cancel) = when (current) {
        is State.Initial -> State.Cancelled(current)
        is State.OfferTipping -> State.Cancelled(current)
        is State.EnteringTipAmount -> when (current.type) {
            is GratuityRequestType.Total -> State.Cancelled(current)
            is GratuityRequestType.Extra -> State.OfferTipping(
                amount = current.amount,
                currency = current.currency,
                maxPercentage = current.maxPercentage,
                useCents = current.useCents,
                supportedAccessibilityModes = current.supportedAccessibilityModes,
                type = current.type
            )
            is GratuityRequestType.Percent -> State.Cancelled(current)
        }
        is State.NotValidTipAmount -> when (current.type) {
            is GratuityRequestType.Total -> State.Cancelled(current)
            is GratuityRequestType.Extra -> State.OfferTipping(
                amount = current.amount,
                currency = current.currency,
                maxPercentage = current.maxPercentage,
                useCents = current.useCents,
                supportedAccessibilityModes = current.supportedAccessibilityModes,
                type = current.type
            )
            is GratuityRequestType.Percent -> State.Cancelled(current)
        }
        is State.ChooseTipping -> State.Cancelled(current)
        is State.EnteringCustomPercentOption -> State.ChooseTipping(
            amount = current.amount,
            currency = current.currency,
            maxPercentage = current.maxPercentage,
            useCents = current.useCents,
            type = current.type,
            options = current.options,
            supportedAccessibilityModes = current.supportedAccessibilityModes,
            accessibilityModeType = current.accessibilityModeType
        )
        is State.NotValidCustomPercentOption -> State.ChooseTipping(
            amount = current.amount,
            currency = current.currency,
            maxPercentage = current.maxPercentage,
            useCents = current.useCents,
            type = current.type,
            options = current.options,
            supportedAccessibilityModes = current.supportedAccessibilityModes,
            accessibilityModeType = current.accessibilityModeType
        )
        is State.EnteringCustomAmountOption -> State.ChooseTipping(
            amount = current.amount,
            currency = current.currency,
            maxPercentage = current.maxPercentage,
            useCents = current.useCents,
            type = current.type,
            options = current.options,
            supportedAccessibilityModes = current.supportedAccessibilityModes,
            accessibilityModeType = current.accessibilityModeType
        )
        is State.NotValidCustomAmountOption -> State.ChooseTipping(
            amount = current.amount,
            currency = current.currency,
            maxPercentage = current.maxPercentage,
            useCents = current.useCents,
            type = current.type,
            options = current.options,
            supportedAccessibilityModes = current.supportedAccessibilityModes,
            accessibilityModeType = current.accessibilityModeType
        )
        is State.TipAmountEntered -> current
        is State.Cancelled -> current
        is State.ShowAccessibilityModeOptions -> current
        is State.SelectAccessibilityMode -> State.Cancelled(current)
        is State.SelectingAccessibilityMode -> current
        is State.HideAccessibilityModeOptions -> current
    }

    /**
     * Continue undoes a cancel or leaves the accessibility flow. From Cancelled it restores the
     * exact previous state, including any typed gratuity. From the accessibility states (except
     * ShowAccessibilityModeOptions) it returns the embedded ChooseTipping. Every other state
     * ignores it.
     */
    private fun reduce(current: State, proceed: Continue) = when (current) {
        is State.Initial -> current
        is State.OfferTipping -> current
        is State.EnteringTipAmount -> current
        is State.NotValidTipAmount -> current
        is State.ChooseTipping -> current
        is State.EnteringCustomPercentOption -> current
        is State.NotValidCustomPercentOption -> current
        is State.EnteringCustomAmountOption -> current
        is State.NotValidCustomAmountOption -> current
        is State.TipAmountEntered -> current
        is State.Cancelled -> current.previousState
        is State.ShowAccessibilityModeOptions -> current
        is State.SelectAccessibilityMode -> current.chooseTipping
        is State.SelectingAccessibilityMode -> current.chooseTipping
        is State.HideAccessibilityModeOptions -> current.chooseTipping
    }

    /**
     * The accessibility mode list can only be opened from ChooseTipping. The new state keeps that
     * ChooseTipping so the screen can be restored later with its options and amount.
     */
    private fun reduce(current: State, modes: ShowAvailableAccessibilityModes) = when (current) {
            is State.Initial -> current
            is State.OfferTipping -> current
            is State.ChooseTipping -> State.ShowAccessibilityModeOptions(
                chooseTipping = current,
                supportedAccessibilityModes = current.supportedAccessibilityModes)
            is State.EnteringCustomAmountOption -> current
            is State.EnteringCustomPercentOption -> current
            is State.EnteringTipAmount -> current
            is State.NotValidCustomAmountOption -> current
            is State.NotValidCustomPercentOption -> current
            is State.NotValidTipAmount -> current
            is State.SelectAccessibilityMode -> current
            is State.SelectingAccessibilityMode -> current
            is State.TipAmountEntered -> current
            is State.Cancelled -> current
            is State.ShowAccessibilityModeOptions -> current
            is State.HideAccessibilityModeOptions -> current
        }

    /**
     * Leaves the accessibility flow by returning the embedded ChooseTipping from
     * ShowAccessibilityModeOptions, SelectAccessibilityMode or SelectingAccessibilityMode.
     * HideAccessibilityModeOptions is left as it is here; Continue leaves it.
     */
    private fun reduce(current: State, mode: CancelAccessibilityMode) = when (current) {
        is State.Initial -> current
        is State.OfferTipping -> current
        is State.ChooseTipping -> current
        is State.EnteringCustomAmountOption -> current
        is State.EnteringCustomPercentOption -> current
        is State.EnteringTipAmount -> current
        is State.NotValidCustomAmountOption -> current
        is State.NotValidCustomPercentOption -> current
        is State.NotValidTipAmount -> current
        is State.SelectAccessibilityMode -> current.chooseTipping
        is State.SelectingAccessibilityMode -> current.chooseTipping
        is State.TipAmountEntered -> current
        is State.Cancelled -> current
        is State.ShowAccessibilityModeOptions -> current.chooseTipping
        is State.HideAccessibilityModeOptions -> current
    }

    /**
     * Only an open mode list can be hidden. The result keeps the same ChooseTipping, and a later
     * Continue returns to it.
     */
    private fun reduce(current: State, modes: HideAvailableAccessibilityModes) = when (current) {
        is State.Initial -> current
        is State.OfferTipping -> current
        is State.ChooseTipping -> current
        is State.EnteringCustomAmountOption -> current
        is State.EnteringCustomPercentOption -> current
        is State.EnteringTipAmount -> current
        is State.NotValidCustomAmountOption -> current
        is State.NotValidCustomPercentOption -> current
        is State.NotValidTipAmount -> current
        is State.SelectAccessibilityMode -> current
        is State.SelectingAccessibilityMode -> current
        is State.TipAmountEntered -> current
        is State.Cancelled -> current
        is State.ShowAccessibilityModeOptions -> State.HideAccessibilityModeOptions(current.chooseTipping)
        is State.HideAccessibilityModeOptions -> current
    }

    /**
     * A mode can only be picked while the list is shown. The resulting SelectAccessibilityMode
     * state is one of the two states where Start is accepted, so the flow can be started again
     * from there.
     */
    private fun reduce(current: State, mode: SelectAccessibilityMode) = when (current) {
        is State.Initial -> current
        is State.OfferTipping -> current
        is State.ChooseTipping -> current
        is State.EnteringCustomAmountOption -> current
        is State.EnteringCustomPercentOption -> current
        is State.EnteringTipAmount -> current
        is State.NotValidCustomAmountOption -> current
        is State.NotValidCustomPercentOption -> current
        is State.NotValidTipAmount -> current
        is State.SelectAccessibilityMode -> current
        is State.SelectingAccessibilityMode -> current
        is State.TipAmountEntered -> current
        is State.Cancelled -> current
        is State.ShowAccessibilityModeOptions -> State.SelectAccessibilityMode(current.chooseTipping, mode.mode)
        is State.HideAccessibilityModeOptions -> current
    }

    /**
     * Turns preset percentages into options and drops values of zero or less. Example for amount
     * 2000 and [10, 0, 15]: the options are "10%" with total 2200 and "15%" with total 2300, and
     * each keeps its percentage in gratuity.
     */
    private fun List<Int>.toPresets(amount: Long) = filter { it > 0 }.map { TippingOption(title = "$it%", amount = amount + amount * it / 100L, gratuity = it.toLong()) }

    /**
     * Adds a percentage to amount using integer division, so fractions are cut off: 999 plus 15%
     * gives 999 + 149 = 1148.
     */
    private fun addPercents(amount: Long, percents: Long) = amount + percents * amount / 100

    // Keeps the previous value when the edited one would exceed the input limit
    private fun editGratuityValue(gratuity: Long, event: KeyPad, multiplier: Long = 1L) = when (event.type) {
        // A digit shifts the value left one place and adds the digit scaled by multiplier. With
        // multiplier 100, 1200 and digit 5 give 12000 + 500 = 12500; with multiplier 1, 12 and 5
        // give 125.
        KeyPadType.RAW -> gratuity * 10 + event.value * multiplier
        // Backspace drops the last entered digit and keeps the scale: with multiplier 100, 12500 /
        // 1000 * 100 = 1200; with multiplier 1, 125 / 10 = 12.
        KeyPadType.BACK -> gratuity / (multiplier * 10) * multiplier
        // The double zero key multiplies by 100 no matter what multiplier is, so with multiplier
        // 100 a value of 1200 becomes 120000.
        KeyPadType.DOUBLE_ZERO -> gratuity * 100
        else -> gratuity
    }.takeIf { it <= 999999 * multiplier } ?: gratuity

    /**
     * Steps up by multiplier, but a result above 999999 keeps the old value; the limit here is not
     * scaled by multiplier.
     */
    private fun increaseGratuityValue(gratuity: Long, multiplier: Long = 1L) = (gratuity + multiplier).takeIf { it <= 999999 } ?: gratuity

    /**
     * Steps down by multiplier and clamps at zero, so the value never goes negative.
     */
    private fun decreaseGratuityValue(gratuity: Long, multiplier: Long = 1L) = (gratuity - multiplier).coerceAtLeast(0)

    /**
     * Converts a percentage into an amount with integer division: 15% of 2000 gives 300, and 15%
     * of 999 gives 149.
     */
    private fun toGratuityAmount(gratuity: Long, amount: Long): Long = gratuity * amount / 100

    /**
     * Gives 10 raised to the currency's default number of fraction digits: 100 for a currency with
     * two digits and 1 for one with none.
     */
    private fun getFractionMultiplier(currency: Currency) = 10.0.pow(currency.defaultFractionDigits.toDouble()).toLong()

    /**
     * View intents
     */
    sealed class ViewIntent {
        // Carries everything the state machine needs for its first screen. maxPercentage and the
        // validator decide whether a tip is too high, and useCents picks the keypad scale.
        // accessibilityModeType is passed on only to the ChooseTipping screen.
        class Start(
            val amount: Long,
            val currency: Currency,
            val type: GratuityRequestType,
            val maxPercentage: Long,
            val useCents: Boolean,
            val supportedAccessibilityModes: List<AccessibilityModeType>,
            val accessibilityModeType: AccessibilityModeType? = null
        ) : ViewIntent() {
            /**
             * Prints only the name, so the log lines in intent() show no amount or currency for
             * Start.
             */
            override fun toString() = "Start"
        }

        object AcceptTippingOffer : ViewIntent() {
            override fun toString() = "AcceptTippingOffer"
        }

        object DeclineTippingOffer : ViewIntent() {
            override fun toString() = "DeclineTippingOffer"
        }

        // Wraps one key press; reduce reads its type and value through editGratuityValue.
        class KeypadEvent(val event: KeyPad) : ViewIntent() {
            override fun toString() = "DigitPressed(digit = $event)"
        }

        // Triggers validation of the value shown on an entry screen; Initial throws, and every
        // other non-entry state ignores it.
        object PayButtonClicked : ViewIntent() {
            override fun toString() = "PayButtonClicked"
        }

        // The option's gratuity field is read as a percentage, not an amount.
        class OptionSelected(val option: TippingOption) : ViewIntent() {

            override fun toString() = "OptionSelected"
        }

        object CustomOption : ViewIntent() {
            override fun toString() = "CustomOption"
        }

        object PlusButtonClicked : ViewIntent() {
            override fun toString() = "PlusButtonClicked"
        }

        object MinusButtonClicked : ViewIntent() {
            override fun toString() = "MinusButtonClicked"
        }

        object SwitchToAmount : ViewIntent() {
            override fun toString() = "SwitchToAmount"
        }

        object SwitchToPercent : ViewIntent() {
            override fun toString() = "SwitchToPercent"
        }

        object Cancel : ViewIntent() {
            override fun toString() = "Cancel"
        }

        // Reverses a Cancelled state or leaves the accessibility flow; elsewhere it changes
        // nothing.
        object Continue : ViewIntent() {
            override fun toString() = "Continue"
        }

        object ShowAvailableAccessibilityModes : ViewIntent() {
            override fun toString() = "ShowAvailableAccessibilityModes"
        }

        object HideAvailableAccessibilityModes : ViewIntent() {
            override fun toString() = "HideAvailableAccessibilityModes"
        }

        // Intent that shares its name with a State class; only ShowAccessibilityModeOptions reacts
        // to it, and it stores mode in the new state.
        class SelectAccessibilityMode(val mode: AccessibilityModeType) : ViewIntent() {
            override fun toString() = "SelectAccessibilityMode"
        }

        object CancelAccessibilityMode : ViewIntent() {
            override fun toString() = "CancelAccessibilityMode"
        }
    }

    /**
     * Screen state
     */
    sealed class State {

        /**
         * State before Start. Keypad and Pay intents throw AssertionError here, and Cancel wraps
         * it in Cancelled.
         */
        object Initial : State() {
            override fun toString() = "Initial"
        }

        /**
         * Shown only for Extra requests. Accepting opens keypad entry, declining ends with a zero
         * tip, and Cancel wraps this state in Cancelled.
         */
        class OfferTipping(val amount: Long, val currency: Currency, internal val maxPercentage: Long, internal val useCents: Boolean, val supportedAccessibilityModes: List<AccessibilityModeType>, val type: GratuityRequestType) : State() {
            override fun toString() = "OfferTipping(amount = $amount)"
        }

        /**
         * The preset screen for Percent requests. options are built by toPresets and carried
         * through the custom entry states so Cancel can rebuild this screen. The accessibility
         * states embed this object.
         */
        class ChooseTipping(val amount: Long, val currency: Currency, internal val maxPercentage: Long, internal val useCents: Boolean, internal val type: GratuityRequestType, val options: List<TippingOption>, val supportedAccessibilityModes: List<AccessibilityModeType>, val accessibilityModeType: AccessibilityModeType? = null) : State() {
            override fun toString() = "ChooseTipping(amount = $amount)"
        }

        /**
         * Keypad entry for Total and Extra requests. gratuity is in the same units as amount,
         * canSkip is true only while gratuity is 0, and currencyFraction is the scale applied to
         * each entered digit.
         */
        class EnteringTipAmount(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            internal val maxPercentage: Long,
            val useCents: Boolean,
            val canSkip: Boolean,
            internal val currencyFraction: Long,
            internal val type: GratuityRequestType,
            val supportedAccessibilityModes: List<AccessibilityModeType>
        ) : State() {
            override fun toString() = "EnteringTipAmount(amount = $amount, gratuity = $gratuity)"
        }

        /**
         * Keeps the rejected gratuity and the validator result, either TooHigh or TooLow. Any
         * keypad event returns to EnteringTipAmount.
         */
        class NotValidTipAmount(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            internal val maxPercentage: Long,
            internal val type: GratuityRequestType,
            val useCents: Boolean,
            internal val currencyFraction: Long,
            val validationResult: Result,
            val supportedAccessibilityModes: List<AccessibilityModeType>
        ) : State() {
            override fun toString() = "EnteringTipAmount(amount = $amount, gratuity = $gratuity)"
        }

        /**
         * Custom entry in percent mode. gratuity is a whole percentage and total is amount plus
         * that percentage, recomputed with addPercents on every change.
         */
        class EnteringCustomPercentOption(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            val total: Long,
            internal val maxPercentage: Long,
            internal val type: GratuityRequestType,
            val useCents: Boolean,
            internal val options: List<TippingOption>,
            val supportedAccessibilityModes: List<AccessibilityModeType>,
            val accessibilityModeType: AccessibilityModeType? = null
        ) : State() {
            override fun toString() = "EnteringCustomPercentOption"
        }

        /**
         * Error form of percent entry. gratuity is still a percentage, and validationResult is
         * TooLow or TooHigh.
         */
        class NotValidCustomPercentOption(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            val total: Long,
            val maxPercentage: Long,
            internal val type: GratuityRequestType,
            internal val options: List<TippingOption>,
            val useCents: Boolean,
            val validationResult: Result,
            val supportedAccessibilityModes: List<AccessibilityModeType>,
            val accessibilityModeType: AccessibilityModeType? = null
        ) : State() {
            override fun toString() = "NotValidCustomPercentOption"
        }

        /**
         * Custom entry in amount mode. gratuity is an amount, total is amount plus gratuity, and
         * currencyFraction scales each keypad digit.
         */
        class EnteringCustomAmountOption(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            val total: Long,
            internal val maxPercentage: Long,
            internal val type: GratuityRequestType,
            val useCents: Boolean,
            internal val currencyFraction: Long,
            internal val options: List<TippingOption>,
            val supportedAccessibilityModes: List<AccessibilityModeType>,
            val accessibilityModeType: AccessibilityModeType? = null
        ) : State() {
            override fun toString() = "EnteringCustomAmountOption"
        }

        /**
         * Error form of amount entry. maxAmount is amount * maxPercentage / 100, worked out when
         * Pay fails.
         */
        class NotValidCustomAmountOption(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            val total: Long,
            val maxAmount: Long,
            internal val maxPercentage: Long,
            internal val type: GratuityRequestType,
            internal val options: List<TippingOption>,
            val useCents: Boolean,
            internal val currencyFraction: Long,
            val validationResult: Result,
            val supportedAccessibilityModes: List<AccessibilityModeType>,
            val accessibilityModeType: AccessibilityModeType? = null
        ) : State() {
            override fun toString() = "NotValidCustomAmountOption"
        }

        /**
         * Final result. No reducer leaves this state, gratuity always holds an amount, and
         * isPreset tells whether the choice came from the preset screen.
         */
        class TipAmountEntered(val gratuity: Long, val type: GratuityRequestType, val isPreset: Boolean) : State() {
            override fun toString() = "TipAmountEntered(gratuity = $gratuity)"
        }

        /**
         * Holds the state that was showing when Cancel arrived, so Continue can return to it
         * unchanged.
         */
        class Cancelled(internal val previousState: State) : State() {
            override fun toString() = "Cancelled"
        }

        /**
         * Open list of accessibility modes. It keeps the preset screen so Continue,
         * CancelAccessibilityMode or Select can go back to it. ChooseTipping is not a data class,
         * so data-class equality compares it by reference.
         */
        data class ShowAccessibilityModeOptions(
            val supportedAccessibilityModes: List<AccessibilityModeType>,
            internal val chooseTipping: ChooseTipping
            ) : State() {
            override fun toString() = "ShowAccessibilityModeOptions"
        }

        /**
         * Records the chosen mode next to the preset screen. Continue and CancelAccessibilityMode
         * return to chooseTipping, Cancel wraps this state in Cancelled, and Start is accepted
         * here.
         */
        data class SelectAccessibilityMode(
            internal val chooseTipping: ChooseTipping,
            val accessibilityModeType: AccessibilityModeType
            ) : State() {
            override fun toString() = "SelectAccessibilityMode"
        }

        /**
         * Continue and CancelAccessibilityMode return the embedded ChooseTipping from this state;
         * every other reducer leaves it as it is.
         */
        data class SelectingAccessibilityMode(
            internal val chooseTipping: ChooseTipping,
            val accessibilityModeType: AccessibilityModeType
            ) : State() {
            override fun toString() = "SelectingAccessibilityMode"
        }

        /**
         * Reached by hiding the mode list. Continue returns to chooseTipping, and every other
         * reducer leaves this state as it is.
         */
        data class HideAccessibilityModeOptions(
            internal val chooseTipping: ChooseTipping
        ) : State() {
            override fun toString() = "HideAccessibilityModeOptions"
        }
    }

    /**
     * One preset: title is the percentage label, amount is the total including the tip, and
     * gratuity is the percentage itself.
     */
    data class TippingOption(val title: String, val amount: Long, val gratuity: Long)
}
