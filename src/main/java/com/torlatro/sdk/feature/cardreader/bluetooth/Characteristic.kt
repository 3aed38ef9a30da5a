/*
 * GATT characteristics known by UUID. Readable ones hand out a fresh reader on each call and
 * writable ones a writer; either call can fail with IOException.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import java.util.UUID

interface Characteristic {
    val uuid: UUID
}

/**
 * A characteristic whose values are read through readers of their own.
 */
internal interface StreamableCharacteristic : Characteristic {
    @Throws(java.io.IOException::class)
    fun newReader(): CharacteristicValueReader
}

interface WritableCharacteristic : Characteristic {
    @Throws(java.io.IOException::class)
    fun newWriter(): CharacteristicValueWriter
}
