/*
 * Holds reader configuration values unchanged and encodes the named commands into the byte layout
 * the configuration factory parses.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

internal class ReaderConfigurationImpl(
    override val timestamp: Long,
    override val softwareVersion: String,
    override val firmwareVersion: String,
    override val pinByPassSupport: PinByPassSupported,
    override val softwareUpdate: ReaderSoftwareUpdate,
    override val namedCommands: Map<String, NamedCommand>,
    override val storeAndForwardSupport: StoreAndForwardSupported,
) : ReaderConfiguration {

    override fun serializeCommands(): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).let {
            // writeByte keeps only the low 8 bits, so a map of 256 commands writes 0 and would
            // read back as empty.
            it.writeByte(namedCommands.size) // max 255 commands
            // Commands are written in the map's iteration order.
            for ((command, handler) in namedCommands) {
                it.writeUTF(command)
                handler.serialize(it)
            }
        }

        return output.toByteArray()
    }
}
