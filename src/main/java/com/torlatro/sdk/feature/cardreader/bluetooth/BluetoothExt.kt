@file:JvmName("BluetoothKt")

package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.commons.util.Log

private const val BLUETOOTH_PERMISSION_CHECK_DELAY_MS = 250L
private const val BLUETOOTH_PERMISSION_CHECK_TAG = "BLUETOOTH_PERMISSION_CHECK_TAG"

/**
 * The logger is created on first access to Log.bluetooth and reused after that.
 */
private val bluetoothDelegate = lazy { Log.get("Bluetooth") }

internal val Log.Companion.bluetooth
  get() = bluetoothDelegate.value
