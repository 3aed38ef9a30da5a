/*
 * Reads an unencrypted container. toCommand wraps the size bytes that follow the 6-byte header as
 * a command.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

class PlainResponseContainerImpl(
    buffer: ByteArray,
    offset: Int = 0,
    bufferSize: Int = buffer.size - offset
) : ResponseContainerBase(buffer, offset, bufferSize), PlainResponseContainer {
    override fun toCommand() = CroneCommand.wrap(buffer, offset + 6, size).fixReaderResponse()
}
