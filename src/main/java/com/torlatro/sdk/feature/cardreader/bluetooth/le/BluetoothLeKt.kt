@file:JvmName("BluetoothLeKt")

package com.torlatro.sdk.feature.cardreader.bluetooth.le

import O6.b0_2

import android.content.Context

import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.ManagerWrapperImpl

private const val MTU_SIZE_MAX = 512

private var bluetoothLE: BluetoothLe? = null

/**
 * Synchronized, so only one instance is ever created. Later calls return it and ignore the context
 * passed in.
 */
@Synchronized
internal fun createBluetoothLe(context: Context): BluetoothLe =
    bluetoothLE ?: BluetoothLeImpl(
        b0_2.b(),
        ManagerWrapperImpl(context),
        Connection.FactoryImpl()
    ).also {
        bluetoothLE = it
    }
