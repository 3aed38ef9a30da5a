/*
 * Builds UUID lookup maps once, from the service wrappers given at construction, and then hands
 * each read, write and notification change to the GATT wrapper. A characteristic whose UUID is not
 * in the map yields false or null, and the wrapper is not called.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le

import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.Service
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.Characteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.descriptor.Descriptor
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattCharacteristicWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattServiceWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattWrapper

internal class ConnectionImpl(
    private val gattWrapper: GattWrapper,
    serviceWrapperList: List<GattServiceWrapper>,
    private val mtu: Int
) : Connection {

    /**
     * If two service wrappers share a UUID, the later one replaces the earlier.
     */
    private val serviceWrappers: Map<String, GattServiceWrapper> = serviceWrapperList.associateBy { it.uuid }

    /**
     * Characteristics of all services share one map, so a UUID present under two services resolves
     * to the last one seen.
     */
    private val characteristicWrappers: Map<String, GattCharacteristicWrapper> =
        serviceWrappers.values.flatMap { it.characteristics }.associateBy { it.uuid }

    private val services: List<Service> = serviceWrappers.keys.map { Service(it) }

    override fun getServices(): List<Service> = services

    // Each write carries a 3-byte ATT header, so payload chunks are MTU - 3 bytes.
    override suspend fun write(characteristic: Characteristic, data: ByteArray): Boolean =
        characteristicWrappers[characteristic.uuid]?.let {
            // Chunks are sent in order, and all stops at the first failed write, so later chunks
            // are not sent; with an MTU of 23, a 50-byte payload goes out as 20, 20 and 10 bytes,
            // and an empty payload sends nothing and reports true.
            data.asSequence().chunked(getMtu() - 3).map { chunk -> chunk.toByteArray() }
                .all { chunk -> gattWrapper.write(it, chunk) }
        } ?: false

    override suspend fun read(characteristic: Characteristic): ByteArray? =
        characteristicWrappers[characteristic.uuid]?.let { gattWrapper.read(it) }

	override suspend fun setNotificationsEnabled(
		characteristic: Characteristic,
		descriptor: Descriptor,
		enabled: Boolean
	): Boolean =
		characteristicWrappers[characteristic.uuid]
			?.let { gattWrapper.setNotificationsEnabled(it, descriptor.uuid, enabled) } ?: false

    override fun getMtu(): Int = mtu

    override suspend fun disconnect() {
        gattWrapper.disconnect()
    }
}
