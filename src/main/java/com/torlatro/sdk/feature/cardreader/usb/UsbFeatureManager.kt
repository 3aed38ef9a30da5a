/*
 * Declares the USB feature flags as state flows and keeps one lazily created implementation per
 * process. create is synchronized, so concurrent first calls build only one instance, and that
 * instance reads the shared betaFeatures flow. onUserConfigReady hooks an observer to user config
 * updates on the background events loop.
 */
package com.torlatro.sdk.feature.cardreader.usb

import android.content.Context

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal interface UsbFeatureManager {
    companion object {
        private var usbFeatureManager: UsbFeatureManager? = null
        val betaFeatures = MutableStateFlow(emptySet<String>())

        @Synchronized
        fun create(): UsbFeatureManager =
            usbFeatureManager ?: UsbFeatureManagerImpl(Dispatchers.IO, betaFeatures).also {
                usbFeatureManager = it
            }

        fun onUserConfigReady(
            context: Context,
            userConfig: State<UserConfig?>,
        ) {
            userConfig.addObserver(UsbFeatureManagerObserver(context), EventsLoop.background)
        }
    }

    val multiConnectionFeature: StateFlow<Boolean>

    val usbTransportFeatureV2: StateFlow<Boolean>
}
