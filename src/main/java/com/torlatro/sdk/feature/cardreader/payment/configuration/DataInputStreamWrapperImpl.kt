/*
 * Forwards each read to the wrapped DataInputStream, so the reads keep its big-endian format and
 * throw what it throws, such as EOFException at the end.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import java.io.DataInputStream

internal class DataInputStreamWrapperImpl(override val dataInputStream: DataInputStream) : DataInputStreamWrapper {
    override fun readInt(): Int = dataInputStream.readInt()

    override fun readLong(): Long = dataInputStream.readLong()

    override fun readUTF(): String = dataInputStream.readUTF()
}
