/*
 * Decrypts the payload after the 6-byte header into a copy of the buffer, so this container's
 * bytes stay encrypted. The copy is then read as a DecryptedResponseContainerImpl.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption

class EncryptedResponseContainerImpl(
    buffer: ByteArray,
    offset: Int = 0,
    bufferSize: Int = buffer.size - offset
) : ResponseContainerBase(buffer, offset, bufferSize), EncryptedResponseContainer {
    override fun decrypt(encryption: ChannelEncryption): DecryptedResponseContainer {
        check(bufferSize >= 6) { "Buffer is smaller than container header size" }

        val buffer = buffer.clone()
        // Source and destination are the same copied array, so decryption runs in place on the
        // copy.
        encryption.decrypt(buffer, offset + 6, size, buffer, offset + 6)

        return DecryptedResponseContainerImpl(buffer, offset, bufferSize)
    }
}
