/*
 * Returns the transport's current channel encryption on each call, or null when the transport
 * holds none.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption

internal class CommandEncryptionProvider(private val transportImpl: ReaderTransportImpl) {
    operator fun invoke(): ChannelEncryption? =
        transportImpl.encryption
}
