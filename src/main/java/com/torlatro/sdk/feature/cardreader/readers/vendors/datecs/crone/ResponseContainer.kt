/*
 * Chooses a response container by the frame's second byte. If the 0x80 bit is set, as it is in
 * encrypted request headers, the encrypted form is used; otherwise the plain one is.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

interface ResponseContainer {
    val size: Int
    val status: Int
    val isValid: Boolean

    companion object {
        fun wrap(data: ByteArray, offset: Int = 0, size: Int = data.size - offset): ResponseContainer {
            return if (data.size > 2 && (data[offset + 1].toInt() and 0x80) == 0x80)
                EncryptedResponseContainerImpl(data, offset, size)
            else PlainResponseContainerImpl(data, offset, size)
        }
    }
}
