/*
 * Turns backend JSON into a card payment record and into a refused refund's error code.
 * CardPaymentPayloadParser rejects a payment whose apiReference differs from the expected one, and
 * any record lacking its id, its UUID or a readable timestamp. All its failures reach the caller
 * as IOException. RefundErrorPayloadParser reads the ERROR entry and gives an empty string when
 * that lookup yields null.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Currency

/**
 * Reads a card payment retrieved by its API reference. The backend gives the amount in the
 * merchant's [currency]; [referenceId] must match the payment's own API reference.
 */
internal class CardPaymentPayloadParser(private val currency: Currency, private val referenceId: String) : Response.Parser<CardPaymentPayload> {

    @Throws(IOException::class)
    override fun parse(json: JSONObject): CardPaymentPayload = try {
        val reference = json.getStringOrNull("apiReference")
        // A missing apiReference is accepted; only a different one is refused.
        if (reference != null && reference != referenceId) throw IOException("Payment of another reference")
        // isRefundable is always false here and nrOfInstallments defaults to 1. referenceId comes
        // from the constructor, not from the JSON.
        CardPaymentPayload(
            transactionId = json.getStringOrNull("transactionId") ?: throw IOException("transactionId field is missed or null"),
            amount = json.getLong("amount"),
            cardPaymentUUID = json.getStringOrNull("cardPaymentUUID") ?: throw IOException("cardPaymentUUID field is missed or null"),
            isRefundable = false,
            currency = currency,
            date = json.getStringOrNull("timestamp")?.toDateRFC3339() ?: throw IOException("timestamp field is missed or invalid"),
            cardType = json.getStringOrNull("cardType"),
            readerId = json.getStringOrNull("readerId"),
            cardLastDigits = json.getStringOrNull("cardLastDigits"),
            entryMode = json.getStringOrNull("entryMode"),
            applicationName = json.getStringOrNull("applicationName"),
            nrOfInstallments = json.optInt("nrOfInstallments", 1),
            referenceId = referenceId,
        )
    } catch (e: JSONException) {
        // getLong and the other strict reads throw JSONException, for example on a missing amount;
        // it is rethrown as IOException with the cause kept.
        throw IOException("Syntax error", e)
    }
}

/**
 * The error code of a refused refund, e.g. "#RefundDateExpired".
 */
internal class RefundErrorPayload(val error: String)

internal class RefundErrorPayloadParser : Response.Parser<RefundErrorPayload> {
    override fun parse(json: JSONObject) = RefundErrorPayload(json.getStringOrNull("ERROR") ?: "")
}
