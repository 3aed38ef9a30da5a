/*
 * Buffers pushed byte ranges (by default the whole array) and serves them as DataChunk values
 * through BufferReader handles; read may block or return null.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk
import java.io.Closeable
import java.io.IOException

internal interface DataBuffer : Closeable {
    fun push(data: ByteArray, offset: Int = 0, size: Int = data.size)

    @Throws(IOException::class, InterruptedException::class)
    fun read(reader: BufferReader): DataChunk?
    fun error(error: Throwable)
    fun newReader(): BufferReader
    fun closeReader(reader: BufferReader): Boolean
}
