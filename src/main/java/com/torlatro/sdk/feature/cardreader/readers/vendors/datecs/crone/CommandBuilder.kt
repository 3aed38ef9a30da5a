/*
 * Assembles an outgoing frame. data() picks a slice of a caller's array, and build() writes the
 * header, copies that slice after it and ends the frame with an XOR checksum over every byte
 * before it. The result comes back as a CroneCommandImpl.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.readers.calculateXorChecksum

class CommandBuilder(private val sequence: Short, private val command: Int) {
    private var data = byteArrayOf()
    private var dataOffset = 0
    private var dataSize = 0

    fun build(): CroneCommand {
        // Header: sequence, command (2 bytes), status, data size (2 bytes); then data and XOR checksum
        val container = ByteArray(7 + dataSize)
        container[0] = sequence.toByte()
        container[1] = (command shr 8 and 0xff).toByte()
        container[2] = (command and 0xff).toByte()
        container[4] = (dataSize shr 8 and 0xff).toByte()
        container[5] = (dataSize and 0xff).toByte()
        System.arraycopy(data, dataOffset, container, 6, dataSize)
        container[container.size - 1] = container.calculateXorChecksum(size = container.size - 1)
        return CroneCommandImpl(container)
    }

    fun data(data: ByteArray, offset: Int = 0, size: Int = data.size - offset) = apply {
        // Only the reference is stored, so any change to the array before build() shows up in the
        // frame.
        this.data = data
        this.dataOffset = offset
        this.dataSize = size
    }
}
