package com.torlatro.sdk.feature.qrc.paypal

import android.content.Context
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.qrc.storage.ActivationStorage
import com.torlatro.sdk.feature.qrc.storage.create

/**
 * Activation storage is opened under this name, so changing it reads a different store.
 */
private const val PREFERENCES_NAME = "zalsavel-paypal-qrc-sdk"

internal var delegate: PayPalQrcFeatureDelegate? = null

/**
 * Created once, on first access.
 */
val EventsLoop.Companion.PayPalQrc by lazy {
    init("PayPalQrc-SDK", 1)
}

val Log.Companion.PayPalQrc by lazy {
    Log.get("PayPalQrc")
}

fun activationStorage(context: Context): ActivationStorage =
    ActivationStorage.create(context, PREFERENCES_NAME)
