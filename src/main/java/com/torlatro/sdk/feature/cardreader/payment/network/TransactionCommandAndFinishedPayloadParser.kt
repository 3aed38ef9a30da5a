/*
 * Parses a server reply that carries the last reader commands together with the
 * finished-communication state. Commands come from the "EMV_COMMANDS" array when it is present,
 * otherwise from a single "EMV_COMMAND" string. The reply is rejected with IOException unless the
 * protocol state equals the finished value, and JSON errors are rethrown as IOException.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class TransactionCommandAndFinishedPayloadParser: Response.Parser<TransactionCommandAndFinishedPayload> {
    override fun parse(json: JSONObject): TransactionCommandAndFinishedPayload {
        return try {
            // When the array is present, the single-command key is not read at all.
            val commands = json.getArrayOrNull("EMV_COMMANDS")
                ?.let { arrayData ->
                    (0 until arrayData.length())
                        .map(arrayData::getString)
                        .map(ParametrisedCommand::parse)
                        .toList()
                } ?: json.getStringOrNull("EMV_COMMAND")?.let {
                        // If the single command fails to parse to null, commands stays null and
                        // the missing-field IOException below is thrown.
                        ParametrisedCommand.parse(it)?.let { listOf(it) }
                    }
            // This check runs after the commands are parsed, so a wrong state is reported even
            // when the commands are valid.
            if (json.getStringOrNull("EMV_PROTOCOL_STATE") != "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED") {
                throw IOException("EMV_PROTOCOL_STATE field is not match expected value")
            }
            TransactionCommandAndFinishedPayload(
                commands = commands ?: throw IOException("EMV_COMMAND field is missed or null")
            )
        } catch (e: JSONException) {
            throw IOException("Syntax error", e)
        }
    }
}
