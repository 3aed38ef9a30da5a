/*
 * Observes the user config and copies its beta features into UsbFeatureManager's shared state.
 */
package com.torlatro.sdk.feature.cardreader.usb

import android.content.Context
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.StateObserver

/**
 * Hands each user config's beta features on to [UsbFeatureManager.betaFeatures].
 */
internal class UsbFeatureManagerObserver(
    @Suppress("UNUSED_PARAMETER") context: Context,
) : StateObserver<UserConfig?> {

    override fun onNext(state: UserConfig?) {
        // A null config changes nothing, so the last beta features stay set.
        if (state == null) return
        // Each config replaces the previous value in full.
        UsbFeatureManager.betaFeatures.value = state.userInfo.betaFeatures
    }
}
