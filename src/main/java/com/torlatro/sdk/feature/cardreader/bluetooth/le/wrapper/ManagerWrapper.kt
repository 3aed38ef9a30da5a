/*
 * Abstracts BLE scanning, a flow of results filtered by service UUID strings, and device lookup by
 * address.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper

import kotlinx.coroutines.flow.Flow

import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.DeviceWrapper

internal interface ManagerWrapper {
    fun scan(serviceUuids: Set<String>): Flow<ScanResultWrapper>

    fun getDevice(address: String): DeviceWrapper?
}
