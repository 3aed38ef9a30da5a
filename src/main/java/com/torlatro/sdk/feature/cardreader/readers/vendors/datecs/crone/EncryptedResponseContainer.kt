/*
 * A container that must be decrypted with the channel encryption before a command can be taken
 * from it.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption

/**
 * A reply encrypted with the channel key.
 */
interface EncryptedResponseContainer : ResponseContainer {
    fun decrypt(encryption: ChannelEncryption): DecryptedResponseContainer
}
