/*
 * Parses any step of the transaction conversation into its protocol state and optional result.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import org.json.JSONObject
import java.io.IOException

/**
 * The protocol state of a backend answer in a card transaction conversation, and the transaction's
 * result once the conversation is finished.
 */
class TransactionPayload(val state: String, val result: String?)

/**
 * Only EMV_PROTOCOL_STATE is required and raises IOException when missing; TRANSACTION_RESULT may
 * be absent and becomes null.
 */
class TransactionPayloadParser : Response.Parser<TransactionPayload> {
    override fun parse(json: JSONObject): TransactionPayload = TransactionPayload(
        json.getStringOrNull("EMV_PROTOCOL_STATE") ?: throw IOException("EMV_PROTOCOL_STATE field is missed or null"),
        json.getStringOrNull("TRANSACTION_RESULT"),
    )
}
