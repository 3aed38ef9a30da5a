/*
 * Keeps channel keys in a password-protected keystore file in the app's files directory. init
 * loads that file or starts an empty store, and every add or delete writes the whole store back to
 * the file, so memory and file stay alike.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.KeyStore
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

internal class EncryptionKeysStorageV14(
    context: Context,
    private val password: String,
    keyStore: KeyStore
) : EncryptionKeysStorageBase(keyStore) {
    private val keychainFile = File(context.filesDir, "datecs-reader.keychain")

    init {
        // attempt to load the keystore from the file, otherwise fall back to an empty store
        val loaded = if (keychainFile.exists()) {
            try {
                keyStore.load(keychainFile.inputStream(), password.toCharArray())
                true
            } catch (x: IOException) {
                // An unreadable file is deleted and an empty store is used, so keys stored before
                // are gone.
                try {
                    keychainFile.delete()
                } catch (_: IOException) {
                    // don't log the failure to delete the file
                }
                false
            }
        } else {
            false
        }
        if (!loaded) {
            // load(null) initialises an empty store, which a KeyStore needs before any entry can
            // be read or written.
            keyStore.load(null)
        }
    }

    override fun addKey(alias: String, key: ByteArray) {
        val protection = KeyStore.PasswordProtection(password.toCharArray())
        // The raw bytes become an AES key spec; their length is left to the caller.
        val spec = SecretKeySpec(key, "AES")
        keyStore.setEntry(
            alias, KeyStore.SecretKeyEntry(spec),
            protection
        )
        // The same password guards both the file and each entry.
        keyStore.store(keychainFile.outputStream(), password.toCharArray())
    }

    override fun deleteKey(alias: String) {
        keyStore.deleteEntry(alias)
        keyStore.store(keychainFile.outputStream(), password.toCharArray())
    }

    override fun getKey(alias: String): SecretKey? {
        val protection = KeyStore.PasswordProtection(password.toCharArray())
        // A missing alias gives a null entry and so a null key.
        return (keyStore.getEntry(alias, protection) as KeyStore.SecretKeyEntry?)?.secretKey
    }
}
