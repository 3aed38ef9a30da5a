/*
 * Turns the chunks read from a characteristic into whole commands. Each chunk is fed to a
 * collector until the collector reports a command ready, and leftover bytes are kept for the next
 * call.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueReader
import java.io.Closeable
import java.io.IOException

/**
 * Reads the commands a V1 reader sends over its serial characteristic.
 */
internal class CroneCommandReaderV1(private val reader: CharacteristicValueReader) : Closeable {
    private var builder = CroneDataCollectorV1()
    private var buffer = byteArrayOf()
    private var offset = 0

    override fun close() = reader.close()

    /**
     * The next command, or null once the characteristic has no more data.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun nextOrNull(): CroneCommand? {
        while (!builder.isReady) {
            // A new chunk is read only once the current one is used up; a null read ends the
            // stream with null.
            if (offset == buffer.size) {
                buffer = reader.read()?.let { it.copyOfRange(0, it.size) } ?: return null
                offset = 0
            }
            // The return value of append becomes the new offset, so bytes past the end of one
            // command stay for the next.
            offset = builder.append(buffer, offset, buffer.size - offset)
        }
        // Each command gets a fresh collector, so no bytes of the built command carry over.
        return builder.build().also { builder = CroneDataCollectorV1() }
    }
}
