/*
 * Defines the suspending operations a GATT client exposes over the wrapper types, along with a
 * connection-state flow. Each operation reports its outcome as a nullable value or a Boolean, and
 * the caller must check it.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt

import kotlinx.coroutines.flow.StateFlow

internal interface GattWrapper {
    val connectedState: StateFlow<Boolean>

    suspend fun read(characteristic: GattCharacteristicWrapper): ByteArray?

    suspend fun write(characteristic: GattCharacteristicWrapper, data: ByteArray): Boolean

    suspend fun requestMtu(size: Int): Int?

    suspend fun getServices(): List<GattServiceWrapper>

    suspend fun disconnect()

    suspend fun setNotificationsEnabled(
        characteristic: GattCharacteristicWrapper,
        descriptorUuid: String,
        enable: Boolean
    ): Boolean
}
