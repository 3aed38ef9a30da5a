/*
 * Declares a named command list that can be written to a data stream and read back from one;
 * deserialize must read exactly what serialize wrote, and both may throw IOException.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/**
 * A named list of reader commands from the reader configuration, with the conversation context
 * that the backend gives for it.
 */
interface NamedCommand {
    val commands: List<ParametrisedCommand>
    /**
     * context is null when the backend gave none.
     */
    val context: String?

    @Throws(IOException::class)
    fun serialize(out: DataOutputStream)

    companion object {
        fun create(commands: List<ParametrisedCommand>, context: String?): NamedCommand =
            NamedCommandImpl(commands, context)

        @Throws(IOException::class)
        fun deserialize(input: DataInputStream): NamedCommand = NamedCommandImpl.deserialize(input)
    }
}
