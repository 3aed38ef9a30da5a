/*
 * Describes a single reader protocol frame. It gives read access to the frame's header fields and
 * data bytes, turns the frame into a request container, and writes it to a characteristic; [wrap]
 * builds one over a slice of a byte buffer.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.readers.TlvReader
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption

/**
 * One frame of the reader protocol: a 6-byte header (sequence, command, status, data size), the
 * data and an XOR checksum byte.
 */
interface CroneCommand {
    val sequence: Short
    val command: Int
    val status: Int
    val size: Int
    val isValid: Boolean

    /**
     * Sent by the reader on its own, not as a reply.
     */
    val isEvent: Boolean

    /**
     * The data bytes, after the header.
     */
    fun asSequence(): Sequence<Byte>
    operator fun get(index: Int): Byte
    fun rawData(): ByteArray
    fun tlvReader(): TlvReader
    fun encrypt(encryption: ChannelEncryption?, session: Int): RequestContainer
    fun write(writer: CharacteristicValueWriter)

    companion object {
        // Length defaults to the rest of the buffer from offset, so wrap(buf, 4) covers buf[4] up
        // to the last byte.
        fun wrap(buffer: ByteArray, offset: Int = 0, length: Int = buffer.size - offset): CroneCommand =
            CroneCommandImpl(buffer, offset, length)
    }
}
