/*
 * Turns characteristic chunks into whole response containers. Each read() feeds bytes to a
 * CroneDataCollectorV2 until it is ready, then builds the container and starts a fresh collector.
 * Bytes left over from a chunk stay for the next call.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueReader

internal class CroneCommandReaderV2(private val reader: CharacteristicValueReader): CroneEncryptedCommandReader {
    private var builder = CroneDataCollectorV2()
    private var buffer = byteArrayOf()
    private var offset = 0

    override fun close() = reader.close()

    override fun read(): ResponseContainer? {
        while (!builder.isReady) {
            if (offset == buffer.size) {
                // When no chunk comes, the call returns null but keeps the partial collector, and
                // a later read continues it.
                buffer = reader.read()?.let { it.copyOfRange(0, it.size) } ?: return null
                offset = 0
            }

            offset = builder.append(buffer, offset, buffer.size - offset)
        }

        return builder.build().also {
            builder = CroneDataCollectorV2()
        }
    }
}
