/*
 * Turns each tag into the keystore alias "tag:KEY" and builds a ChannelEncryptionImpl from the
 * fetched key, leaving storage of keys to subclasses.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsSecretGenerator
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsSecretGeneratorImpl
import java.security.KeyStore
import javax.crypto.SecretKey

internal abstract class EncryptionKeysStorageBase(val keyStore: KeyStore) : EncryptionKeysStorage {
    override fun add(tag: String, key: ByteArray) {
        addKey("$tag:KEY", key)
    }

    abstract fun addKey(alias: String, key: ByteArray)

    override fun encryption(tag: String): ChannelEncryption? {
        // The return inside the lock leaves the whole method; each call builds a new
        // ChannelEncryptionImpl with its own Cipher.
        synchronized(this) { getKey("$tag:KEY")?.let { return ChannelEncryptionImpl(it) } }
        return null
    }

    abstract fun getKey(alias: String): SecretKey?

    abstract fun deleteKey(alias: String)

    override fun remove(tag: String) {
        deleteKey("$tag:KEY")
    }

    override fun secretGenerator(): DatecsSecretGenerator {
        return DatecsSecretGeneratorImpl()
    }
}
