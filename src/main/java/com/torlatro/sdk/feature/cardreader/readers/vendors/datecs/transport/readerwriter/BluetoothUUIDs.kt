/*
 * Groups the five UUIDs one Datecs reader generation needs into a sealed set: one service and four
 * characteristics. There is one object for each generation, so the factory can choose a whole set
 * from the reader model alone. V3_2 and V2_2 both take their values from top-level constants, and
 * their four characteristic constants hold the same strings.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import java.util.UUID

internal sealed interface BluetoothUUIDs {
    val serviceUUID: UUID
    /**
     * BluetoothTransportReaderWriter reads from rx and writes to tx.
     */
    val rxCharacteristicUUID: UUID
    val txCharacteristicUUID: UUID
    val cnCharacteristicUUID: UUID
    val pwCharacteristicUUID: UUID

    object V3_2 : BluetoothUUIDs {
        override val serviceUUID: UUID = DATECS_V3_MAIN_SERVICE_UUID
        override val rxCharacteristicUUID: UUID = DATECS_V3_CHARACTERISTIC_RX
        override val txCharacteristicUUID: UUID = DATECS_V3_CHARACTERISTIC_TX
        override val cnCharacteristicUUID: UUID = DATECS_V3_CHARACTERISTIC_CN
        override val pwCharacteristicUUID: UUID = DATECS_V3_CHARACTERISTIC_PW
    }

    object V2_2 : BluetoothUUIDs {
        override val serviceUUID: UUID = DATECS_V2_MAIN_SERVICE_UUID
        override val rxCharacteristicUUID: UUID = DATECS_V2_CHARACTERISTIC_RX
        override val txCharacteristicUUID: UUID = DATECS_V2_CHARACTERISTIC_TX
        override val cnCharacteristicUUID: UUID = DATECS_V2_CHARACTERISTIC_CN
        override val pwCharacteristicUUID: UUID = DATECS_V2_CHARACTERISTIC_PW
    }
}
