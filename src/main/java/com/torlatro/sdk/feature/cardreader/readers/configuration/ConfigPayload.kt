/*
 * Holds the parsed configuration response: the EMV commands to run, the named command blocks, the
 * protocol state, the optional conversation context and the update, PIN bypass and
 * store-and-forward flags.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported

/**
 * ConfigPayloadParser is the only code shown that builds this class.
 */
internal class ConfigPayload(
    val commands: List<ParametrisedCommand>,
    val namedCommands: Map<String, NamedCommand>,
    val state: String,
    val context: String?,
    val softwareUpdate: ReaderSoftwareUpdate,
    val pinByPassSupport: PinByPassSupported,
    val storeAndForwardSupport: StoreAndForwardSupported
)
