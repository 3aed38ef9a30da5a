/*
 * Describes a reader's versions, support flags and named commands. One factory parses the commands
 * from the byte format written by serializeCommands, and the other takes an already built map with
 * versions from ReaderSoftwareInfo. Both build the same immutable implementation.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.IOException

import kotlin.jvm.Throws

/**
 * Configuration class for reader settings
 */
interface ReaderConfiguration {
    /**
     * Time stamp of this configuration
     */
    val timestamp: Long

    /**
     * Version of software running on device
     */
    val softwareVersion: String

    /**
     * Version of firmware running on device
     */
    val firmwareVersion: String

    /**
     * Device supports pin by-pass
     */
    val pinByPassSupport: PinByPassSupported

    /**
     * Software update for the reader
     */
    val softwareUpdate: ReaderSoftwareUpdate

    /**
     * Commands supported by device, by name
     */
    val namedCommands: Map<String, NamedCommand>

    /**
     * Its output is the byte layout the ByteArray overload of create reads back: a count byte,
     * then per command a UTF name followed by the command's own encoding.
     */
    fun serializeCommands(): ByteArray

    val storeAndForwardSupport: StoreAndForwardSupported

    companion object {
        @Throws(IOException::class)
        fun create(
            timestamp: Long,
            softwareVersion: String,
            firmwareVersion: String,
            pinByPassSupport: PinByPassSupported,
            softwareUpdate: ReaderSoftwareUpdate,
            namedCommands: ByteArray,
            storeAndForwardSupport: StoreAndForwardSupported,
        ): ReaderConfiguration {
            val commandsMap = mutableMapOf<String, NamedCommand>()
            val buffer = DataInputStream(ByteArrayInputStream(namedCommands))
            buffer.use {
                // Masking reads the count as unsigned, so a byte 0xFF gives 255 rather than -1.
                var namedCommandCount = it.readByte().toInt() and 0xFF // 255 max commands
                // The post-decrement runs the body exactly count times, and a count of 0 yields an
                // empty map.
                while (namedCommandCount-- > 0) {
                    // A repeated name keeps the last command read. Input that ends early throws
                    // EOFException, an IOException, out of create.
                    commandsMap[it.readUTF()] = NamedCommand.deserialize(it)
                }
            }

            return ReaderConfigurationImpl(
                timestamp,
                softwareVersion,
                firmwareVersion,
                pinByPassSupport,
                softwareUpdate,
                commandsMap,
                storeAndForwardSupport
            )
        }

        /**
         * No parsing happens here, so this overload declares no IOException and uses the caller's
         * map as given.
         */
        fun create(
            timestamp: Long,
            readerSoftwareInfo: ReaderSoftwareInfo,
            pinByPassSupport: PinByPassSupported,
            softwareUpdate: ReaderSoftwareUpdate,
            namedCommands: Map<String, NamedCommand>,
            storeAndForwardSupport: StoreAndForwardSupported,
        ): ReaderConfiguration {
            return ReaderConfigurationImpl(
                timestamp = timestamp,
                readerSoftwareInfo.softwareVersionName,
                readerSoftwareInfo.firmwareVersion,
                pinByPassSupport,
                softwareUpdate,
                namedCommands,
                storeAndForwardSupport
            )
        }
    }
}
