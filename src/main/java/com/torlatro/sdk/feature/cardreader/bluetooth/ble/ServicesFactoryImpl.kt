/*
 * Wraps each discovered GATT service in a BleServiceImpl, in discovery order. All of them share
 * one characteristics factory and the same write payload size.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGattService

internal interface ServicesFactory {
    /**
     * [mtu] is the largest payload of one write.
     */
    fun create(services: List<BluetoothGattService>, factory: CharacteristicsFactory, mtu: Int): List<BleService>
}

internal class ServicesFactoryImpl : ServicesFactory {
    override fun create(services: List<BluetoothGattService>, factory: CharacteristicsFactory, mtu: Int): List<BleService> =
        services.map { BleServiceImpl(it, factory, mtu) }
}
