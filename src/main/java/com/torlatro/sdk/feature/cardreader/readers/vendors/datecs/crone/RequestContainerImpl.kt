/*
 * Holds a packed request frame and exposes one slice of it, from offset for size bytes, for
 * writing to a characteristic or copying.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.io.DataChunk

internal class RequestContainerImpl(
    private val buffer: ByteArray,
    private val offset: Int = 0,
    private val size: Int = buffer.size
) : RequestContainer {
    override fun write(writer: CharacteristicValueWriter) {
        writer.write(DataChunk.wrap(buffer, offset, size))
    }

    override fun rawData(): ByteArray {
        // Returns a copy, so callers cannot alter the frame that write later sends.
        return buffer.copyOfRange(offset, offset + size)
    }
}
