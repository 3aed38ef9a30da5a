/*
 * Parses a decline answer into TransactionDeclinedPayload. Protocol state, result, title and
 * description are required, and each raises IOException when missing or null, while TRANSACTION_ID
 * may be absent and is passed as null.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import org.json.JSONObject
import java.io.IOException

/**
 * The title and description of a decline are translation keys.
 */
class TransactionDeclinedPayloadParser : Response.Parser<TransactionDeclinedPayload> {
    /**
     * Arguments are positional, so their order must match the payload's constructor.
     */
    override fun parse(json: JSONObject): TransactionDeclinedPayload = TransactionDeclinedPayload(
        json.getStringOrNull("EMV_PROTOCOL_STATE") ?: throw IOException("EMV_PROTOCOL_STATE field is missed or null"),
        json.getStringOrNull("TRANSACTION_RESULT") ?: throw IOException("TRANSACTION_RESULT field is missed or null"),
        json.getStringOrNull("TITLE") ?: throw IOException("TITLE field is missed or null"),
        json.getStringOrNull("DESCRIPTION") ?: throw IOException("DESCRIPTION field is missed or null"),
        json.getStringOrNull("TRANSACTION_ID"),
    )
}
