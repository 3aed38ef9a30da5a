/*
 * Declares the app's half of the bonding key exchange as an ordered set of calls: give out
 * publicKey, take the reader's key, swap confirm values, swap and check nonces, then read the
 * code, the channel key and its check value.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

/**
 * The app's side of the key agreement with a reader at bonding: both sides swap public keys,
 * commit to a nonce with a confirm value, reveal the nonces, check the commitments, show the same
 * code to the user and derive the channel key.
 */
internal interface DatecsSecretGenerator {
    val publicKey: ByteArray
    val nonce: ByteArray

    /**
     * Takes the reader's public key; false when it is no valid key.
     */
    fun remotePublicKey(key: ByteArray): Boolean
    fun confirmValue(): ByteArray
    fun remoteConfirmValue(confirm: ByteArray)

    /**
     * Takes the reader's nonce; false when it does not match the reader's confirm value.
     */
    fun validate(remoteNonce: ByteArray): Boolean

    /**
     * The six-digit code the user compares with the one on the reader.
     */
    fun confirmCode(): Int

    /**
     * The channel key, 16 bytes.
     */
    fun secret(): ByteArray
    fun secretKCV(): ByteArray
}
