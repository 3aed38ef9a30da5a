/*
 * Reads a framed command in place from a slice of a byte array. The header fields are decoded
 * once, at construction, from the first six bytes of the slice. Payload accessors index from byte
 * 6. Validity compares the XOR of every byte but the last with the last byte. For sending, the
 * frame goes straight to a characteristic writer or into a RequestContainer, which uses channel
 * encryption when one is given.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.readers.TlvReader
import com.torlatro.sdk.feature.cardreader.readers.calculateXorChecksum
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.io.DataChunk
import com.torlatro.sdk.io.toHexString

class CroneCommandImpl(
    val buffer: ByteArray,
    val offset: Int = 0,
    val length: Int = buffer.size
) : CroneCommand {

    override val sequence = (buffer[offset].toInt() and 0xff).toShort()
    /**
     * This is a big-endian 16-bit value from bytes 1 and 2; for example, 0x01,0x02 gives 0x0102.
     */
    override val command = (buffer[offset + 1].toInt() and 0xff) shl 8 or (buffer[offset + 2].toInt() and 0xff)
    override val status = buffer[offset + 3].toInt() and 0xff
    override val size = (buffer[offset + 4].toInt() and 0xff) shl 8 or (buffer[offset + 5].toInt() and 0xff)
    override val isValid = buffer.calculateXorChecksum(offset, length - 1) == buffer[offset + length - 1]
    /**
     * A frame counts as an event only when its sequence byte is zero.
     */
    override val isEvent = sequence.toInt() == 0

    /**
     * The payload is counted from the header's size field, not from length.
     */
    override fun asSequence() = buffer.asSequence().drop(offset + 6).take(size)

    override fun encrypt(encryption: ChannelEncryption?, session: Int) =
        if (encryption == null)
            RequestContainer.wrap(buffer, offset, length)
        else
            RequestContainer.wrap(encryption, session, sequence.toInt(), buffer, offset, length)

    /**
     * The index is relative to the payload, so get(0) reads the byte at offset + 6.
     */
    override fun get(index: Int) = buffer[offset + 6 + index]
    /**
     * Returns a new array, so callers cannot change this command's buffer.
     */
    override fun rawData() = buffer.copyOfRange(offset, offset + length)
    override fun tlvReader() = TlvReader.create(buffer, offset + 6, size)
    override fun toString() = "0x${buffer.toHexString(offset, length)}"
    override fun write(writer: CharacteristicValueWriter) {
        writer.write(DataChunk.wrap(buffer, offset, length))
    }
}
