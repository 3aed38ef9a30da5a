/*
 * Defines a tip amount cap and a lazily created logger tagged for the tipping view model.
 */
package com.torlatro.sdk.feature.tipping.ui

import com.torlatro.sdk.commons.util.Log

private const val MAX_TIP_AMOUNT = 999999L

internal val Log.Companion.tippingViewModel: Log by lazy { Log.get("TippingViewModel") }
