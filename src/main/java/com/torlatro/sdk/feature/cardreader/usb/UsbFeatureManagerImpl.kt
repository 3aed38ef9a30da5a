/*
 * Derives on/off switches for two USB card-reader features from a shared set of enabled feature
 * names, and publishes each one as a StateFlow that tracks whether its name is in the latest set.
 */
package com.torlatro.sdk.feature.cardreader.usb

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

internal class UsbFeatureManagerImpl(
    ioDispatcher: CoroutineDispatcher,
    betaFeatures: StateFlow<Set<String>>
) : UsbFeatureManager, CoroutineScope {

    /**
     * SupervisorJob keeps the two collectors independent, so a failure in one does not cancel the
     * other.
     */
    override val coroutineContext = ioDispatcher + SupervisorJob()

    /**
     * Eagerly starts collecting at construction, so the value is false until the first set is
     * mapped and then follows membership.
     */
    override val usbTransportFeatureV2 = betaFeatures
        .map { it.contains(FEATURE_USB_TRANSPORT_V2) }
        .stateIn(scope = this, started = SharingStarted.Eagerly, initialValue = false)

    override val multiConnectionFeature = betaFeatures
        .map { it.contains(FEATURE_MULTI_CONNECTION_READER) }
        .stateIn(scope = this, started = SharingStarted.Eagerly, initialValue = false)
}
