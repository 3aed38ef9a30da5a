/*
 * Writes data in pieces no larger than the MTU, paced by verify and ended by error. For example,
 * 50 bytes at mtu 20 take at least three pieces.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk
import java.io.Closeable
import java.io.IOException

internal interface DataWriter : Closeable {
    /**
     * Sends [data] in pieces of at most [mtu] bytes.
     */
    @Throws(IOException::class)
    fun write(data: DataChunk, mtu: Int)

    /**
     * The last piece went out; the next one may follow.
     */
    fun verify()

    fun error(error: Throwable)
}
