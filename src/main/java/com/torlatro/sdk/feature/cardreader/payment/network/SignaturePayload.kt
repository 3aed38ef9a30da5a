/*
 * Parses the backend's signature answer into a SignaturePayload that holds only the card payment
 * UUID.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import org.json.JSONObject
import java.io.IOException

/**
 * The backend's answer to an uploaded (or skipped) signature.
 */
class SignaturePayload(val cardPaymentUUID: String)

class SignaturePayloadParser : Response.Parser<SignaturePayload> {
    /**
     * A missing or null CARD_PAYMENT_UUID becomes an IOException rather than a payload with no id.
     */
    override fun parse(json: JSONObject): SignaturePayload = SignaturePayload(
        json.getStringOrNull("CARD_PAYMENT_UUID") ?: throw IOException("CARD_PAYMENT_UUID field is missed or null")
    )
}
