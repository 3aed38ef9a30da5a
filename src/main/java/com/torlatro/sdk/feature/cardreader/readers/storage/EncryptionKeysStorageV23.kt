/*
 * Keeps AES secret keys in the Android keystore under string aliases. addKey imports raw bytes
 * with CBC, no-padding protection, and getKey reads them back, replacing an unrecoverable entry
 * through retryGenerateNewSecretKey.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.annotation.TargetApi
import android.os.Build
import android.security.keystore.KeyProperties.PURPOSE_DECRYPT
import android.security.keystore.KeyProperties.PURPOSE_ENCRYPT
import android.security.keystore.KeyProtection
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.UnrecoverableKeyException
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

@TargetApi(Build.VERSION_CODES.M)
internal class EncryptionKeysStorageV23 : EncryptionKeysStorageBase(KeyStore.getInstance("AndroidKeyStore")) {
    init {
        // AndroidKeyStore must be loaded before any entry is read or written.
        keyStore.load(null)
    }

    private fun retryGenerateNewSecretKey(alias: String, numberOfRetries: Int = 3): SecretKey {
        repeat(numberOfRetries) {
            try {
                // Hard cast: a missing or non-secret entry throws here and triggers regeneration.
                val entry = keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry
                return entry.secretKey
            } catch (ex: Exception) {
                deleteKey(alias)
                // The next pass reads this new entry back; after three failures by default, the
                // loop ends in the throw.
                addKey(alias, secretGenerator().secret())
            }
        }

        throw Throwable("Keystore issue can't regenerate secret key")
    }

    override fun addKey(alias: String, key: ByteArray) {
        // Randomized encryption is off so callers may supply their own IV; NoPadding needs input
        // in whole 16-byte blocks.
        val protect = KeyProtection.Builder(PURPOSE_ENCRYPT or PURPOSE_DECRYPT)
            .setBlockModes("CBC")
            .setEncryptionPaddings("NoPadding")
            .setRandomizedEncryptionRequired(false)
            .build()

        val entry = KeyStore.SecretKeyEntry(SecretKeySpec(key, "AES"))
        keyStore.setEntry(alias, entry, protect)
    }

    override fun deleteKey(alias: String) = keyStore.deleteEntry(alias)

    override fun getKey(alias: String): SecretKey? {
        try {
            // An unknown alias yields null here, so a missing key returns null without
            // regenerating.
            val entry = (keyStore.getEntry(alias, null) as? KeyStore.SecretKeyEntry)

            return entry?.secretKey
        } catch (exception: Exception) {
            return when (exception) {
                is UnrecoverableKeyException,
                is KeyStoreException -> retryGenerateNewSecretKey(alias)

                else -> throw exception
            }
        }
    }
}
