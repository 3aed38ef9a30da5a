/*
 * Adapts a platform service to GattServiceWrapper. It caches the UUID string but builds fresh
 * characteristic wrappers from the service each time the list is read.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt

import android.bluetooth.BluetoothGattService

internal class GattServiceWrapperImpl(private val service: BluetoothGattService) :
    GattServiceWrapper {

    override val uuid: String = service.uuid.toString()

    override val characteristics
        get() = service.characteristics.map { GattCharacteristicWrapperImpl(it) }
}
