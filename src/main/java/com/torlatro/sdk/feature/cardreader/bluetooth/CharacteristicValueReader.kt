/*
 * Declares a closeable source whose read may block and returns a DataChunk or null.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk
import java.io.Closeable
import java.io.IOException

internal interface CharacteristicValueReader : Closeable {
    @Throws(IOException::class, InterruptedException::class)
    fun read(): DataChunk?
}
