package com.torlatro.sdk.feature.qrc.venmo

import android.content.Context
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.qrc.storage.ActivationStorage
import com.torlatro.sdk.feature.qrc.storage.create

/**
 * Preferences file name handed to ActivationStorage.create, so every activationStorage() call
 * shares one store.
 */
private const val PREFERENCES_NAME = "zalsavel-venmo-qrc-sdk"

/**
 * Must be assigned before first read, or Kotlin throws UninitializedPropertyAccessException.
 */
internal lateinit var delegate: VenmoQrcFeatureDelegate

/**
 * Built on first access to EventsLoop.venmoQrc, then reused for the process.
 */
private val venmoQrcEventsLoop: EventsLoop by lazy { createVenmoQrcEvents() }

val EventsLoop.Companion.venmoQrc: EventsLoop
    get() = venmoQrcEventsLoop

private val venmoQrcLog by lazy { Log.get("VenmoQrc") }

val Log.Companion.venmoQrc: Log
    get() = venmoQrcLog

/**
 * A new ActivationStorage on each call, always backed by PREFERENCES_NAME.
 */
fun Context.activationStorage(): ActivationStorage = ActivationStorage.create(this, PREFERENCES_NAME)
