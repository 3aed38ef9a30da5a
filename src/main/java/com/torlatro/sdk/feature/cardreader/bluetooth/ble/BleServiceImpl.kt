/*
 * Wraps one discovered GATT service and turns each of its characteristics into a typed wrapper.
 * The wrapper type is chosen from the characteristic's property bits, and each wrapper is built
 * once through the factory with the negotiated MTU. Events reported for the service go to the
 * wrapper whose UUID matches, and close is passed on to every wrapper.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.torlatro.sdk.feature.cardreader.bluetooth.Characteristic
import java.util.UUID

internal class BleServiceImpl(
    service: BluetoothGattService,
    private val factory: CharacteristicsFactory,
    private val mtu: Int
) : BleService {

    override val uuid: UUID = service.uuid

    /**
     * Built eagerly by toList at construction, so close and the deliver methods all act on the
     * same wrapper instances. Characteristics that match no branch are dropped by mapNotNull and
     * never receive events.
     */
    private val _characteristics =
        service.characteristics.asSequence().mapNotNull { characteristic ->
            val hasIndication =
                (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0

            // The most capable matching combination of properties decides the characteristic type
            when {
                characteristic.properties.isSet(
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                            BluetoothGattCharacteristic.PROPERTY_WRITE or
                            BluetoothGattCharacteristic.PROPERTY_READ
                ) ->
                    factory.createStreamableWritable(
                        characteristic,
                        !hasIndication,
                        mtu
                    )

                characteristic.properties.isSet(
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                            BluetoothGattCharacteristic.PROPERTY_READ
                ) ->
                    factory.createStreamable(
                        characteristic,
                        !hasIndication
                    )

                // Branch order matters here: a READ|WRITE characteristic that also has NOTIFY was
                // already taken by the first branch.
                characteristic.properties.isSet(
                    BluetoothGattCharacteristic.PROPERTY_WRITE or
                            BluetoothGattCharacteristic.PROPERTY_READ
                ) ->
                    factory.createReadableWriteable(
                        characteristic,
                        mtu
                    )

                characteristic.properties.isSet(BluetoothGattCharacteristic.PROPERTY_WRITE) ->
                    factory.createWritable(characteristic, mtu)

                characteristic.properties.isSet(BluetoothGattCharacteristic.PROPERTY_READ) ->
                    factory.createReadable(characteristic)

                else -> null
            }
        }.toList()

    override val characteristics: List<Characteristic>
        get() = _characteristics

    override fun close() {
        _characteristics.forEach(BleCharacteristic::close)
    }

    /**
     * Only the first wrapper with that UUID gets the event; an unknown UUID is ignored and the
     * call still returns Unit.
     */
    override fun deliverError(uuid: UUID, error: Throwable) =
        _characteristics.find { it.uuid == uuid }?.deliverError(error) ?: Unit

    override fun deliverValue(uuid: UUID, value: ByteArray) =
        _characteristics.find { it.uuid == uuid }?.deliverValue(value) ?: Unit

    override fun deliverWriteFinished(uuid: UUID) =
        _characteristics.find { it.uuid == uuid }?.deliverWriteFinished() ?: Unit
}
