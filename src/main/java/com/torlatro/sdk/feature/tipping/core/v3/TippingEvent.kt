/*
 * Defines the closed set of tipping events: objects for events without data, and classes carrying
 * tag values for the rest. EventId holds one numeric id per event kind except Unknown, and each
 * toString prints the name with its tags in brackets, such as AmountError[TooHigh, Total].
 */
package com.torlatro.sdk.feature.tipping.core.v3

sealed interface TippingEvent {
    /**
     * Ids run from 0x00 to 0x06 in the same order the event classes are declared.
     */
    companion object EventId {
        const val CUSTOM_TIP_CLICKED: Int = 0x00
        const val EXTRA_AMOUNT_STYLE_CHANGED: Int = 0x01
        const val AMOUNT_ERROR: Int = 0x02
        const val TIP_CLEARED: Int = 0x03
        const val GO_BACK_CLICKED: Int = 0x04
        const val PAY_WITH_ERROR: Int = 0x05
        const val ADD_TIP_CLICKED: Int = 0x06
    }

    /**
     * Unknown has no matching EventId constant.
     */
    object Unknown : TippingEvent {
        override fun toString(): String = "Unknown"
    }

    object CustomTipClicked : TippingEvent {
        override fun toString(): String = "CustomTipClicked"
    }

    /**
     * These classes keep default identity equality, so two events with the same tags are not
     * equal.
     */
    class ExtraAmountStyleChanged(val style: TippingEventTagStyle) : TippingEvent {
        override fun toString(): String = "ExtraAmountStyleChanged[$style]"
    }

    class AmountError(val error: TippingEventTagError, val style: TippingEventTagStyle) : TippingEvent {
        override fun toString(): String = "AmountError[$error, $style]"
    }

    class TipCleared(val screen: TippingEventTagScreen, val style: TippingEventTagStyle) : TippingEvent {
        override fun toString(): String = "TipCleared[$screen, $style]"
    }

    class GoBackClicked(val screen: TippingEventTagScreen, val style: TippingEventTagStyle) : TippingEvent {
        override fun toString(): String = "GoBackClicked[$screen, $style]"
    }

    class PayWithError(val error: TippingEventTagError, val style: TippingEventTagStyle) : TippingEvent {
        override fun toString(): String = "PayWithError[$error, $style]"
    }

    class AddTipClicked(val method: TippingEventTagMethod) : TippingEvent {
        override fun toString(): String = "AddTipClicked[$method]"
    }
}
