/*
 * Gives Log's companion the logger that V3TippingPredefinedOptionsViewModel.intent uses to record
 * each state transition, created once on first access.
 */
package com.torlatro.sdk.feature.cardreader.models.settings.v3

import com.torlatro.sdk.commons.util.Log

val Log.Companion.V3TippingPredefinedOptionsViewModel: Log by lazy { Log.get("V3TippingPredefinedOptionsViewModel") }
