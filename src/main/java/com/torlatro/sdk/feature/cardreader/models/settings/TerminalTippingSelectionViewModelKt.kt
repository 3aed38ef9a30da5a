/*
 * Gives Log's companion a logger tagged TerminalTippingSettingsViewModel, created once on first
 * access.
 */
package com.torlatro.sdk.feature.cardreader.models.settings

import com.torlatro.sdk.commons.util.Log

val Log.Companion.terminalTippingSettingsViewModel: Log by lazy { Log.get("TerminalTippingSettingsViewModel") }
