/*
 * Keeps one process-wide BluetoothLe, created on first request on the IO dispatcher with the
 * default connection factory; the function is synchronized, so concurrent callers share that
 * instance and later contexts are ignored.
 */
@file:JvmName("BluetoothLeKt")

package com.torlatro.sdk.feature.cardreader.bluetooth.le


import android.content.Context
import kotlinx.coroutines.Dispatchers

import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.ManagerWrapperImpl

private const val MTU_SIZE_MAX = 512

private var bluetoothLE: BluetoothLe? = null

@Synchronized
internal fun createBluetoothLe(context: Context): BluetoothLe =
    bluetoothLE ?: BluetoothLeImpl(
        Dispatchers.IO,
        ManagerWrapperImpl(context),
        Connection.FactoryImpl()
    ).also {
        bluetoothLE = it
    }
