/*
 * Encrypts and decrypts byte ranges with one secret key, sharing a single lazily created Cipher
 * between all calls. Each operation locks that Cipher, initialises it with the key and
 * IV_PARAMETER_SPEC in the needed mode, and finishes with one doFinal. Crypto and provider
 * failures leave as IOException, so callers handle one error type. The key check value is the
 * first three bytes of encrypting KCV_INPUT.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.os.Looper
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.warn
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.ProviderException
import javax.crypto.Cipher
import javax.crypto.SecretKey

internal class ChannelEncryptionImpl(private val key: SecretKey) : ChannelEncryption, Loggable {

    /**
     * One Cipher serves encrypt, decrypt and kcv; the Lazy object itself is the lock, because a
     * Cipher keeps mode state between init and doFinal.
     */
    private val cipher = lazy { createCipher() }

    @Throws(InterruptedException::class)
    private fun saferInit(
        block: () -> Unit
    ) {
        try {
            // Done safer init to mitigate android 10 internal threading issue
            block()
        } catch (x: ProviderException) {
            warn("Android 10 bug, sleeping before rethrowing to give the internal threading a better chance to recover", x)
            // Only a background thread waits the 100 ms; the main thread rethrows at once so it is
            // never blocked.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Thread.sleep(100)
            }
            throw x
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    override fun decrypt(input: ByteArray, inputOffset: Int, inputSize: Int, out: ByteArray, outOffset: Int) {
        try {
            synchronized(cipher) {
                cipher.value.run {
                    // Init runs on every call because the same Cipher may last have been set to
                    // encrypt mode by another caller.
                    saferInit { init(Cipher.DECRYPT_MODE, key, IV_PARAMETER_SPEC) }
                    doFinal(input, inputOffset, inputSize, out, outOffset)
                }
            }
        } catch (x: IllegalStateException) {
            throw IOException("Error decrypting command", x)
        } catch (x: GeneralSecurityException) {
            throw IOException("Error decrypting command", x)
        } catch (x: ProviderException) {
            // A ProviderException reaching here has already been delayed and rethrown by
            // saferInit.
            throw IOException("Error initializing encryption", x)
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    override fun encrypt(input: ByteArray, inputOffset: Int, inputSize: Int, out: ByteArray, outOffset: Int) {
        try {
            synchronized(cipher) {
                cipher.value.run {
                    saferInit { init(Cipher.ENCRYPT_MODE, key, IV_PARAMETER_SPEC) }
                    doFinal(input, inputOffset, inputSize, out, outOffset)
                }
            }
        } catch (x: IllegalStateException) {
            throw IOException("Error encrypting command", x)
        } catch (x: GeneralSecurityException) {
            throw IOException("Error encrypting command", x)
        } catch (x: ProviderException) {
            throw IOException("Error initializing encryption", x)
        }
    }

    override val kcv: ByteArray
        get() {
            val kcv = synchronized(cipher) {
                cipher.value.run {
                    // This path calls init directly, without saferInit, and passes exceptions on
                    // without wrapping.
                    init(Cipher.ENCRYPT_MODE, key, IV_PARAMETER_SPEC)
                    doFinal(KCV_INPUT)
                }
            }
            // A 16-byte doFinal result gives bytes 0 to 2; a shorter result keeps whatever is
            // there.
            return kcv.take(3).toByteArray()
        }

    /**
     * Reported as 16 whatever key was passed to the constructor.
     */
    override val keySize: Int
        get() = 16
}
