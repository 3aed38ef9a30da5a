/*
 * Declares how a GATT connection hands results to its services and characteristics. A service gets
 * each read value, notification, write confirmation or error keyed by characteristic UUID, and a
 * characteristic gets the same calls for itself. Closing either one ends its pending work.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import com.torlatro.sdk.feature.cardreader.bluetooth.Characteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.Service
import java.io.Closeable
import java.util.UUID

/**
 * A GATT service; the connection hands each callback to the characteristic it names.
 */
internal interface BleService : Service, Closeable {
    fun deliverError(uuid: UUID, error: Throwable)

    fun deliverValue(uuid: UUID, value: ByteArray)

    fun deliverWriteFinished(uuid: UUID)
}

internal interface BleCharacteristic : Characteristic, Closeable {
    fun deliverError(error: Throwable)

    fun deliverValue(value: ByteArray)

    fun deliverWriteFinished()
}
