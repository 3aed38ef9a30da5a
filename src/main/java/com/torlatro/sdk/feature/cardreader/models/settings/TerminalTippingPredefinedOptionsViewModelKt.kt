/*
 * Holds a logger created lazily for the tipping options view model and MAX_INPUT_LENGTH, the digit
 * cap the reducer applies when appending keypad input.
 */
@file:JvmName("TerminalTippingPredefinedOptionsViewModelKt")

package com.torlatro.sdk.feature.cardreader.models.settings

import com.torlatro.sdk.commons.util.Log

private val terminalTippingPredefinedOptionsViewModelLog = lazy { Log["TerminalTippingPredefinedOptionsViewModel"] }
internal const val MAX_INPUT_LENGTH = 3
internal val Log.Companion.terminalTippingPredefinedOptionsViewModel by terminalTippingPredefinedOptionsViewModelLog
