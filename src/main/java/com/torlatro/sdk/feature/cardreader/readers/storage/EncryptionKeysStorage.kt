/*
 * Keeps one channel key per reader tag and hands out a ChannelEncryption for it. create picks
 * EncryptionKeysStorageV23 on Marshmallow and later, otherwise EncryptionKeysStorageV14 with a
 * BouncyCastle keystore.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsSecretGenerator
import com.torlatro.sdk.meta.AndroidVersion
import com.torlatro.sdk.meta.Platform
import java.security.KeyStore

internal interface EncryptionKeysStorage {

    fun add(tag: String, key: ByteArray)

    /**
     * Null when no key is stored for the tag.
     */
    fun encryption(tag: String): ChannelEncryption?

    fun remove(tag: String)

    fun secretGenerator(): DatecsSecretGenerator

    companion object {
        /**
         * The password is passed on only in the pre-Marshmallow branch.
         */
        fun create(
            context: Context,
            password: String
        ): EncryptionKeysStorage = if (Platform.info.isVersionAtLeast(AndroidVersion.Marshmallow)) {
            EncryptionKeysStorageV23()
        } else {
            EncryptionKeysStorageV14(
                context,
                password,
                KeyStore.getInstance("BouncyCastle")
            )
        }
    }
}
