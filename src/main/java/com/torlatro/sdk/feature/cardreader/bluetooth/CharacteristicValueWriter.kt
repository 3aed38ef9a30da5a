/*
 * Writes chunks to one characteristic; as a Closeable, it is closed when done.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk
import java.io.Closeable
import java.io.IOException

interface CharacteristicValueWriter : Closeable {
    @Throws(IOException::class)
    fun write(data: DataChunk)
}
