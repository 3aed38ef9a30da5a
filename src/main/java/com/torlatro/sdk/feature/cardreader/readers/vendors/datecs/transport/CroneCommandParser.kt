/*
 * Converts Crone commands and reader-info requests to bytes and back, with optional channel
 * encryption. Callers get a parser through a Factory, and FactoryImpl builds a new
 * CroneCommandParserImpl on each create call.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

internal interface CroneCommandParser {

    interface Factory {

        fun create(): CroneCommandParser
    }

    fun encodeReaderInfoCommand(
        encryption: ChannelEncryption? = null,
        fetchBtAddress: Boolean = true
    ): ByteArray

    /**
     * Decoders take encryption as a function rather than as a value, and their nullable return
     * types allow a read to produce no result.
     */
    suspend fun decodeReaderInfo(
        encryption: () -> ChannelEncryption? = { null },
        readData: ReadData
    ): ReaderInfo?

    suspend fun decode(
        encryption: () -> ChannelEncryption? = { null },
        readData: ReadData
    ): CroneCommand?

    fun encode(command: CroneCommand, encryption: ChannelEncryption? = null): ByteArray

    class FactoryImpl : Factory {
        override fun create(): CroneCommandParser = CroneCommandParserImpl()
    }
}
