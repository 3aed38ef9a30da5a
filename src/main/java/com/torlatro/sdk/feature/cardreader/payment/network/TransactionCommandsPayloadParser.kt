/*
 * Parses an intermediate server reply into the next reader commands, the protocol state and the
 * conversation context. Commands are read from the "EMV_COMMANDS" array first and fall back to one
 * "EMV_COMMAND" string. All three fields are required. A missing field throws IOException naming
 * that field, and any JSONException is rethrown as an IOException "Syntax error".
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class TransactionCommandsPayloadParser: Response.Parser<TransactionCommandsPayload> {

    override fun parse(json: JSONObject ): TransactionCommandsPayload {
        return try {
            // Each array element is read as a string and passed through ParametrisedCommand.parse
            // in array order.
            val commands = json.getArrayOrNull("EMV_COMMANDS")
                ?.let { arrayData ->
                    (0 until arrayData.length())
                        .map(arrayData::getString)
                        .map(ParametrisedCommand::parse)
                        .toList()
                } ?: json.getStringOrNull("EMV_COMMAND")?.let {
                    // A single command that parses to null leaves commands null, which triggers
                    // the missing-field error below.
                    ParametrisedCommand.parse(it)?.let { listOf(it) }
                }
            // Arguments are evaluated in order, so when several fields are missing the protocol
            // state error is the one thrown.
            TransactionCommandsPayload(
                protocolState = json.getStringOrNull("EMV_PROTOCOL_STATE") ?: throw IOException("EMV_PROTOCOL_STATE field is missed or null"),
                context = json.getStringOrNull("CONVERSATION_CONTEXT") ?: throw IOException("CONVERSATION_CONTEXT field is missed or null"),
                commands = commands ?: throw IOException("EMV_COMMAND field is missed or null"),
            )
        } catch (e: JSONException) {
            throw IOException("Syntax error", e)
        }
    }
}
