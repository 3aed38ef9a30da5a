/*
 * Turns a configuration JSON response into a ConfigPayload. EMV_PROTOCOL_STATE is the only
 * required top-level field. The other fields are read only when present, and the support flags
 * fall back to Unknown. A JSONException from a wrongly typed field is rethrown as an IOException,
 * so callers see the same exception type as for the explicit missing-field checks.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

internal class ConfigPayloadParser : Response.Parser<ConfigPayload> {
    override fun parse(json: JSONObject): ConfigPayload = try {
        // A key that is present but holds JSON null counts as missing.
        if (!json.has("EMV_PROTOCOL_STATE") || json.isNull("EMV_PROTOCOL_STATE"))
            throw IOException("EMV_PROTOCOL_STATE field is missed or null")

        val state = json.getString("EMV_PROTOCOL_STATE")
        val commands = mutableListOf<ParametrisedCommand>()
        val namedCommands = mutableMapOf<String, NamedCommand>()

        // A missing key gives null and so UpToDate, while any text other than the two known
        // values, such as "OPTIONAL", maps to Unknown.
        val softwareUpdate = when (json.optString("READER_SOFTWARE_UPDATE", null)) {
            "AVAILABLE" -> ReaderSoftwareUpdate.Available
            "NECESSARY" -> ReaderSoftwareUpdate.Necessary
            null -> ReaderSoftwareUpdate.UpToDate
            else -> ReaderSoftwareUpdate.Unknown
        }

        // A present value that getBoolean can't read as a boolean throws, and the catch below
        // turns this into an IOException.
        val pinByPassSupport = if (json.has("SUPPORTS_PIN_BYPASS"))
            when (json.getBoolean("SUPPORTS_PIN_BYPASS")) {
                true -> PinByPassSupported.Supported
                false -> PinByPassSupported.NotSupported
            }
        else PinByPassSupported.Unknown

        val storeAndForwardSupport = if (json.has("SUPPORTS_STORE_AND_FORWARD"))
            when (json.getBoolean("SUPPORTS_STORE_AND_FORWARD")) {
                true -> StoreAndForwardSupported.Supported
                false -> StoreAndForwardSupported.NotSupported
            }
        else StoreAndForwardSupported.Unknown

        val context = if (json.has("CONVERSATION_CONTEXT") && !json.isNull("CONVERSATION_CONTEXT"))
            json.getString("CONVERSATION_CONTEXT") else null

        // Order matters: the EMV_COMMANDS entries come first, in array order. For example, an
        // array of two plus an EMV_COMMAND gives three commands, with the single one last.
        if (json.has("EMV_COMMANDS") && !json.isNull("EMV_COMMANDS")) {
            val emvCommands = json.getJSONArray("EMV_COMMANDS")
            commands += (0 until emvCommands.length())
                .map { emvCommands.getString(it) }
                .map { ParametrisedCommand.parse(it) }
        }

        if (json.has("EMV_COMMAND") && !json.isNull("EMV_COMMAND")) {
            commands += ParametrisedCommand.parse(json.getString("EMV_COMMAND"))
        }

        // Each key names a block. Entries in a block's COMMANDS array are JSON objects, whereas
        // top-level commands are strings, and the block's own CONVERSATION_CONTEXT is optional.
        if (json.has("NAMED_COMMAND_BLOCKS") && !json.isNull("NAMED_COMMAND_BLOCKS")) {
            json.getJSONObject("NAMED_COMMAND_BLOCKS").let { commandsObject ->
                commandsObject
                    .keys()
                    .asSequence()
                    .map { Pair(it, commandsObject.getJSONObject(it)) }
                    .map { (name, it) ->
                        if (!it.has("COMMANDS") || it.isNull("COMMANDS"))
                            // One block without COMMANDS aborts the whole parse, so no partial map
                            // is returned.
                            throw IOException("Commands are missed in named command $name block")
                        val blockCommands = it.getJSONArray("COMMANDS")
                        name to NamedCommand.create(
                            (0 until blockCommands.length())
                                .map { index -> blockCommands.getJSONObject(index) }
                                .map { command -> ParametrisedCommand.parse(command) }
                                .toCollection(ArrayList()),
                            it.optString("CONVERSATION_CONTEXT", null)
                        )
                    }
                    .forEach { namedCommands[it.first] = it.second }
            }
        }

        ConfigPayload(commands, namedCommands, state, context, softwareUpdate, pinByPassSupport, storeAndForwardSupport)
    } catch (e: JSONException) {
        // The original JSONException is kept as the cause.
        throw IOException("Syntax error", e)
    }
}
