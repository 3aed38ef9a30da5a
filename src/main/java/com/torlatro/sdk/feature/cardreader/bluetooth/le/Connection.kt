/*
 * Describes one open GATT connection: the services it exposes, characteristic reads, writes and
 * notification switches, its MTU and teardown. A Factory builds a connection from a GATT wrapper,
 * its service wrappers and an MTU, and FactoryImpl returns a ConnectionImpl built from exactly
 * those inputs.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le

import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.Service
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.Characteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.descriptor.Descriptor
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattServiceWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattWrapper

internal interface Connection {

    fun getServices(): List<Service>

    suspend fun write(characteristic: Characteristic, data: ByteArray): Boolean

    suspend fun read(characteristic: Characteristic): ByteArray?

    suspend fun setNotificationsEnabled(
        characteristic: Characteristic,
        descriptor: Descriptor,
        enabled: Boolean
    ): Boolean

    /**
     * ConnectionImpl sizes write chunks as this value minus 3, and chunked rejects sizes below 1,
     * so writes need an MTU of at least 4.
     */
    fun getMtu(): Int

    suspend fun disconnect()

    interface Factory {

        fun create(gatt: GattWrapper, services: List<GattServiceWrapper>, mtu: Int): Connection
    }

    class FactoryImpl : Factory {

        override fun create(gatt: GattWrapper, services: List<GattServiceWrapper>, mtu: Int): Connection =
            ConnectionImpl(gatt, services, mtu)
    }
}
