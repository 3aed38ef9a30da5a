/*
 * Reads and writes a named command as a list of parametrised commands plus an optional context
 * string. Its binary layout is an unsigned 16-bit count, each command in its own format, then a
 * one-byte context length and the UTF-8 bytes. serialize and deserialize must stay in step with
 * each other.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

internal class NamedCommandImpl(
    override val commands: List<ParametrisedCommand>,
    override val context: String?
) : NamedCommand {

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun deserialize(input: DataInputStream): NamedCommandImpl {
            val commands = mutableListOf<ParametrisedCommand>()
            var count = input.readUnsignedShort()
            while (--count >= 0) {
                commands += ParametrisedCommand.deserialize(input)
            }
            // A length byte of 0xFF marks a null context, and any other value is the number of
            // bytes that follow, so an empty string round-trips as length 0.
            val contextSize = input.readByte().toInt() and 0xFF
            val context = if (contextSize != 0xFF) {
                val contextBytes = ByteArray(contextSize)
                input.readFully(contextBytes)
                String(contextBytes)
            } else {
                null
            }
            return NamedCommandImpl(commands, context)
        }
    }

    @Throws(IOException::class)
    override fun serialize(out: DataOutputStream) = with(out) {
        writeShort(commands.size)
        commands.forEach {
            it.serialize(this)
        }
        context.let {
            if (it != null) {
                val contextBytes = it.toByteArray()
                writeByte(contextBytes.size)
                write(contextBytes)
            } else {
                writeByte(0xFF)
            }
        }
        Unit
    }
}
