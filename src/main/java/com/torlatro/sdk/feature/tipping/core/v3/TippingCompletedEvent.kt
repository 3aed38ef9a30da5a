/*
 * Carries the tip amount together with the four tags that describe how it was chosen.
 */
package com.torlatro.sdk.feature.tipping.core.v3

/**
 * What the reader reports when the cardholder has finished the tipping screens: the tip amount and
 * how it was chosen.
 */
class TippingCompletedEvent(
    val amount: Long,
    val method: TippingEventTagMethod,
    val screen: TippingEventTagScreen,
    val style: TippingEventTagStyle,
    val optionNumber: TippingEventTagOptionNumber,
) {
    /**
     * Lists only the tags; the amount is left out of the text.
     */
    override fun toString() = "TippingCompletedEvent[$method, $screen, $style, $optionNumber]"
}
