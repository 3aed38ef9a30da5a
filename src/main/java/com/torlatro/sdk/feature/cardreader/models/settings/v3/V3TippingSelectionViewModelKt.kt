/*
 * Exposes a logger, created lazily on first access, as an extension property on the Log companion
 * object.
 */
package com.torlatro.sdk.feature.cardreader.models.settings.v3

import com.torlatro.sdk.commons.util.Log

private val v3TippingSettingsViewModelDelegate = lazy { Log.get("V3TippingSettingsViewModel") }

internal val Log.Companion.V3TippingSettingsViewModel: Log
    get() = v3TippingSettingsViewModelDelegate.value
