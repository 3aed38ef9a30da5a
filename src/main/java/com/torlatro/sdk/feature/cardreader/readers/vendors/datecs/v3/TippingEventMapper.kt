/*
 * Turns integer codes read from the reader into tipping event values. toTippingEvent picks the
 * event kind from its receiver and attaches tags that the caller has already decoded with the
 * other functions. Each of those functions compares its receiver against the hexCode of every
 * known constant of one tag type. Unmatched codes fall back to an Unknown constant, or to
 * NotSelect for option numbers, so no input makes these functions throw.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3

import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagMethod
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagOptionNumber
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagScreen
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle

/**
 * The caller must decode error, style, method and screen first, and each event keeps only the tags
 * it needs. For example, 6 builds AddTipClicked with only method, while 0 ignores all four
 * arguments.
 */
internal fun Int.toTippingEvent(
    error: TippingEventTagError,
    style: TippingEventTagStyle,
    method: TippingEventTagMethod,
    screen: TippingEventTagScreen,
): TippingEvent =
    when (this) {
        0 -> TippingEvent.CustomTipClicked
        1 -> TippingEvent.ExtraAmountStyleChanged(style = style)
        2 -> TippingEvent.AmountError(error = error, style = style)
        3 -> TippingEvent.TipCleared(screen = screen, style = style)
        // Passes screen and style by position, so this depends on the parameter order of
        // GoBackClicked.
        4 -> TippingEvent.GoBackClicked(screen, style)
        5 -> TippingEvent.PayWithError(error = error, style = style)
        6 -> TippingEvent.AddTipClicked(method = method)
        else -> TippingEvent.Unknown
    }

/**
 * Matches against each tag's hexCode, so the receiver must be the raw code. A value equal to
 * TooLow.hexCode yields TooLow, and any other unmatched value yields Unknown.
 */
internal fun Int.toTippingEventTagError(): TippingEventTagError =
    when (this) {
        // The when branches are checked in order, so if two constants shared a hexCode, the first
        // one listed would win.
        TippingEventTagError.TooHigh.hexCode -> TippingEventTagError.TooHigh
        TippingEventTagError.TooLow.hexCode -> TippingEventTagError.TooLow
        else -> TippingEventTagError.Unknown
    }

internal fun Int.toTippingEventTagMethod(): TippingEventTagMethod =
    when (this) {
        TippingEventTagMethod.OnReaderButton.hexCode -> TippingEventTagMethod.OnReaderButton
        TippingEventTagMethod.PositiveButton.hexCode -> TippingEventTagMethod.PositiveButton
        TippingEventTagMethod.NegativeButton.hexCode -> TippingEventTagMethod.NegativeButton
        TippingEventTagMethod.Timeout.hexCode -> TippingEventTagMethod.Timeout
        else -> TippingEventTagMethod.Unknown
    }

/**
 * Unlike the other decoders, an unmatched value maps to NotSelect rather than to an Unknown
 * constant.
 */
internal fun Int.toTippingEventTagOptionNumber(): TippingEventTagOptionNumber =
    when (this) {
        TippingEventTagOptionNumber.Option1.hexCode -> TippingEventTagOptionNumber.Option1
        TippingEventTagOptionNumber.Option2.hexCode -> TippingEventTagOptionNumber.Option2
        TippingEventTagOptionNumber.Option3.hexCode -> TippingEventTagOptionNumber.Option3
        else -> TippingEventTagOptionNumber.NotSelect
    }

internal fun Int.toTippingEventTagScreen(): TippingEventTagScreen =
    when (this) {
        TippingEventTagScreen.PredefinedOptions.hexCode -> TippingEventTagScreen.PredefinedOptions
        TippingEventTagScreen.CustomAmount.hexCode -> TippingEventTagScreen.CustomAmount
        TippingEventTagScreen.TotalAmount.hexCode -> TippingEventTagScreen.TotalAmount
        TippingEventTagScreen.RequestTipping.hexCode -> TippingEventTagScreen.RequestTipping
        else -> TippingEventTagScreen.Unknown
    }

internal fun Int.toTippingEventTagStyle(): TippingEventTagStyle =
    when (this) {
        TippingEventTagStyle.Total.hexCode -> TippingEventTagStyle.Total
        TippingEventTagStyle.Extra.hexCode -> TippingEventTagStyle.Extra
        TippingEventTagStyle.Percent.hexCode -> TippingEventTagStyle.Percent
        else -> TippingEventTagStyle.Unknown
    }
