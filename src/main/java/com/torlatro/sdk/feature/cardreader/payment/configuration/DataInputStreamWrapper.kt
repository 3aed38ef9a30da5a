/*
 * Exposes int, long and modified-UTF reads over a wrapped DataInputStream, each of which may fail
 * with IOException.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import java.io.DataInputStream
import java.io.IOException

interface DataInputStreamWrapper {
    val dataInputStream: DataInputStream

    @Throws(IOException::class)
    fun readInt(): Int

    @Throws(IOException::class)
    fun readLong(): Long

    @Throws(IOException::class)
    fun readUTF(): String
}
