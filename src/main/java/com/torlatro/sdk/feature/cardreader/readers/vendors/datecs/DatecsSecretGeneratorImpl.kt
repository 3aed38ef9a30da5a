/*
 * Computes the app side of bonding from a P-256 key pair and a 16-byte nonce, both made once per
 * instance, and stores the reader's key, confirm value and nonce as each arrives. Calls must keep
 * the interface's order: confirmValue and validate need a successful remotePublicKey, and
 * confirmCode also needs a validated nonce, or checkNotNull throws IllegalStateException. secret()
 * derives the channel key only when both the ECDH secret and a validated nonce exist. Otherwise it
 * returns one lazily made random key, which stays fixed for the instance.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryptionImpl
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * ECDH on P-256 (public keys are X and Y, 32 bytes each); confirm values, the code and the key are
 * HMAC-SHA256 over the keys and nonces, the app's before the reader's. Without a finished
 * agreement the secret is a random key.
 */
internal class DatecsSecretGeneratorImpl : DatecsSecretGenerator {
    private val random = SecureRandom()
    private val keyPair = KeyPairGenerator.getInstance("EC").run {
        initialize(ECGenParameterSpec("secp256r1"), random)
        generateKeyPair()
    }
    private var remoteKey: ByteArray? = null
    private var remoteConfirm: ByteArray? = null
    private var remoteNonce: ByteArray? = null
    private var sharedSecret: ByteArray? = null
    private val randomSecret by lazy { ByteArray(KEY_SIZE).also { random.nextBytes(it) } }

    override val publicKey: ByteArray = (keyPair.public as ECPublicKey).w.let { it.affineX.toBytes() + it.affineY.toBytes() }

    override val nonce: ByteArray = ByteArray(KEY_SIZE).also { random.nextBytes(it) }

    override fun remotePublicKey(key: ByteArray): Boolean = try {
        val params = (keyPair.public as ECPublicKey).params
        // Bytes 0-31 are X and 32-63 are Y, read as unsigned. A key under 64 bytes, or any failure
        // while building the key or agreeing, ends in the catch and returns false.
        val point = ECPoint(BigInteger(1, key.copyOfRange(0, 32)), BigInteger(1, key.copyOfRange(32, 64)))
        val remote = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
        sharedSecret = KeyAgreement.getInstance("ECDH").run {
            init(keyPair.private)
            doPhase(remote, true)
            generateSecret()
        }
        // Set only after the agreement succeeds, so a rejected key changes nothing.
        remoteKey = key.copyOf()
        true
    } catch (e: Exception) {
        false
    }

    override fun confirmValue(): ByteArray = mac(nonce, publicKey, checkNotNull(remoteKey)).copyOf(KEY_SIZE)

    override fun remoteConfirmValue(confirm: ByteArray) {
        remoteConfirm = confirm.copyOf()
    }

    override fun validate(remoteNonce: ByteArray): Boolean {
        // Same shape as confirmValue, seen from the reader's side: keyed with its nonce, over its
        // key then ours. With no remoteConfirm stored, contentEquals is false.
        val expected = mac(remoteNonce, checkNotNull(remoteKey), publicKey).copyOf(KEY_SIZE)
        return expected.contentEquals(remoteConfirm).also { if (it) this.remoteNonce = remoteNonce.copyOf() }
    }

    /**
     * Reads the first four HMAC bytes as a big-endian int, masks it to unsigned, then takes it mod
     * 1,000,000; for example 0xFFFFFFFF gives 4294967295 % 1000000 = 967295, so the result is
     * always 0 to 999999.
     */
    override fun confirmCode(): Int =
        (ByteBuffer.wrap(mac(nonce, publicKey, checkNotNull(remoteKey), checkNotNull(remoteNonce))).int.toLong() and 0xFFFFFFFFL)
            .rem(1_000_000).toInt()

    override fun secret(): ByteArray = sharedSecret?.let { shared ->
        remoteNonce?.let { mac(shared, nonce, it).copyOf(KEY_SIZE) }
    } ?: randomSecret

    override fun secretKCV(): ByteArray = ChannelEncryptionImpl(SecretKeySpec(secret(), "AES")).kcv

    private fun mac(key: ByteArray, vararg parts: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        parts.forEach { update(it) }
        doFinal()
    }

    /**
     * A coordinate as exactly 32 unsigned bytes.
     */
    private fun BigInteger.toBytes(): ByteArray = toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    private companion object {
        const val KEY_SIZE = 16
    }
}
