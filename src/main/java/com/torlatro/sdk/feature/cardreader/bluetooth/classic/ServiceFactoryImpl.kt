/*
 * Builds the classic Bluetooth services for a set of UUIDs. ServiceFactoryImpl makes one
 * ClassicService per UUID, each with a single characteristic of that same UUID from a
 * CharacteristicsFactory. CharacteristicsFactoryImpl ties every characteristic to one device and
 * one shared ConnectionLock.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import android.bluetooth.BluetoothDevice
import com.torlatro.sdk.feature.cardreader.bluetooth.ConnectionLock
import com.torlatro.sdk.feature.cardreader.bluetooth.Service
import java.util.UUID

internal interface ServiceFactory {
    fun create(uuids: List<UUID>): List<ClassicService>
}

internal interface CharacteristicsFactory {
    fun create(uuid: UUID): ClassicCharacteristic
}

internal class ClassicService(
    override val uuid: UUID,
    override val characteristics: List<ClassicCharacteristic>,
) : Service

internal class ServiceFactoryImpl(private val characteristicsFactory: CharacteristicsFactory) : ServiceFactory {
    /**
     * Duplicates are dropped first, so [a, b, a] gives two services, a then b, in first-seen
     * order; an empty list gives none.
     */
    override fun create(uuids: List<UUID>): List<ClassicService> =
        uuids.distinct().map { ClassicService(it, listOf(characteristicsFactory.create(it))) }
}

internal class CharacteristicsFactoryImpl(
    private val device: BluetoothDevice,
    private val connectionLock: ConnectionLock,
) : CharacteristicsFactory {
    override fun create(uuid: UUID): ClassicCharacteristic = ClassicCharacteristicImpl(device, uuid, connectionLock)
}
