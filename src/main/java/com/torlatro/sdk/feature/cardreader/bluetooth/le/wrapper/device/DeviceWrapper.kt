/*
 * Exposes a device's address and name, and a suspending connect that may yield null.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device

import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattWrapper

internal interface DeviceWrapper {
    val address: String
    val name: String
    suspend fun connect(): GattWrapper?
}
