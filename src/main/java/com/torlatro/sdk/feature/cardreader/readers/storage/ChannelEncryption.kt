/*
 * Sets up the AES constants for the reader channel and the interface that encrypts and decrypts
 * reader traffic between caller-given arrays.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec

/**
 * AES in CBC mode without padding and a zero IV: the data is a whole number of blocks.
 */
internal val IV_PARAMETER_SPEC = IvParameterSpec(ByteArray(16))

/**
 * The key check value is the start of one encrypted block of zeros.
 */
internal val KCV_INPUT = ByteArray(16)

/**
 * getInstance returns a new Cipher on each call; a Cipher keeps state between calls, so one
 * instance should not be shared across threads.
 */
internal fun createCipher(): Cipher = Cipher.getInstance("AES/CBC/NoPadding")

/**
 * Encrypts and decrypts the reader channel with the key agreed at bonding.
 */
interface ChannelEncryption {
    /**
     * Key check value: lets the reader and the app see that they hold the same key.
     */
    val kcv: ByteArray

    /**
     * The cipher block size, in bytes.
     */
    val keySize: Int

    // inputSize defaults to the rest of input: 48 bytes from offset 16 gives 32 bytes, two AES
    // blocks. With NoPadding, this size must be a multiple of 16.
    @Throws(IOException::class, InterruptedException::class)
    fun encrypt(input: ByteArray, inputOffset: Int = 0, inputSize: Int = input.size - inputOffset, output: ByteArray, outputOffset: Int = 0)

    @Throws(IOException::class, InterruptedException::class)
    fun decrypt(input: ByteArray, inputOffset: Int = 0, inputSize: Int = input.size - inputOffset, output: ByteArray, outputOffset: Int = 0)
}
