/*
 * Holds the feature names that UsbFeatureManagerImpl looks up in the enabled-feature set.
 */
@file:JvmName("UsbFeatureManagerKt")

package com.torlatro.sdk.feature.cardreader.usb

internal const val FEATURE_USB_TRANSPORT_V2 = "payments-sdk-android-cardreader-usb-transport-v2"

internal const val FEATURE_MULTI_CONNECTION_READER = "payments-sdk-android-cardreader-multi-connection-2"
