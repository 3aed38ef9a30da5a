/*
 * Turns a refund response JSON into a RefundPayload. It pairs the amount the server reports with
 * the originalAmount given at construction.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import java.io.IOException
import kotlin.math.abs
import org.json.JSONException
import org.json.JSONObject

internal class RefundPayloadParser(private val originalAmount: Long) : Response.Parser<RefundPayload> {

    @Throws(IOException::class)
    override fun parse(json: JSONObject): RefundPayload {
        try {
            // abs makes the refunded amount positive whatever sign the server uses, so -500
            // becomes 500. A missing AMOUNT throws JSONException, which is rewrapped below.
            val amount = abs(json.getLong("AMOUNT"))
            val cardPaymentUUID = json.getStringOrNull("CARD_PAYMENT_UUID") ?: throw IOException("CARD_PAYMENT_UUID field is missed or null")
            val cardType = json.getStringOrNull("CARD_TYPE")
            val maskedPAN = json.getStringOrNull("MASKED_PAN")

            return RefundPayload(
                originalAmount = originalAmount,
                refundedAmount = amount,
                cardPaymentUUID = cardPaymentUUID,
                cardType = cardType,
                maskedPAN = maskedPAN
            )
        } catch (e: JSONException) {
            // Because of this wrapping, IOException is the only checked failure that callers see.
            throw IOException(e)
        }
    }
}
