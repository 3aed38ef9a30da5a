/*
 * Turns the backend's approval answer for a card transaction into a TransactionApprovedPayload.
 * Only the protocol state, transaction result and amount are required. Every other field is read
 * leniently and left null, false or zero when absent. Any JSON syntax problem is rethrown as
 * IOException, so callers see a single failure type.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

internal class TransactionApprovedPayloadParser : Response.Parser<TransactionApprovedPayload> {
    /**
     * getLong on AMOUNT throws JSONException when the field is absent or not a number, and the
     * catch below turns that into IOException; the two string checks throw IOException directly.
     */
    override fun parse(json: JSONObject): TransactionApprovedPayload = try {
        // optBoolean, optLong and optInt give false or 0 for a missing key, so an answer without
        // signature flags reads as all three flags false; REFERENCES is parsed only when it is a
        // JSON object.
        TransactionApprovedPayload(
            state = json.getStringOrNull("EMV_PROTOCOL_STATE") ?: throw IOException("EMV_PROTOCOL_STATE field is missed or null"),
            result = json.getStringOrNull("TRANSACTION_RESULT") ?: throw IOException("TRANSACTION_RESULT field is missed or null"),
            amount = json.getLong("AMOUNT"),
            signatureRequired = json.optBoolean("SIGNATURE_REQUIRED"),
            signatureOptional = json.optBoolean("SIGNATURE_OPTIONAL"),
            signaturePermissive = json.optBoolean("SIGNATURE_PERMISSIVE"),
            cardHolderName = json.getStringOrNull("CARD_HOLDER_NAME"),
            cardLastDigits = json.getStringOrNull("CARD_LAST_DIGITS"),
            applicationIdentifier = json.getStringOrNull("AID"),
            cardHash = json.getStringOrNull("CARD_HASH"),
            referenceNumber = json.getStringOrNull("REFERENCE_NUMBER"),
            cardType = json.getStringOrNull("CARD_TYPE"),
            tsi = json.getStringOrNull("TSI"),
            cardPaymentEntryMode = json.getStringOrNull("CARD_PAYMENT_ENTRY_MODE"),
            cardholderVerificationMethod = json.getStringOrNull("CARDHOLDER_VERIFICATION_METHOD"),
            tvr = json.getStringOrNull("TVR"),
            cardIssuingBank = json.getStringOrNull("CARD_ISSUING_BANK"),
            maskedPan = json.getStringOrNull("MASKED_PAN"),
            applicationName = json.getStringOrNull("APPLICATION_NAME"),
            authorizationCode = json.getStringOrNull("AUTHORIZATION_CODE"),
            cardPaymentUUID = json.getStringOrNull("CARD_PAYMENT_UUID"),
            installmentAmount = json.optLong("INSTALLMENT_AMOUNT"),
            nrOfInstallments = json.optInt("NR_INSTALLMENTS"),
            reference = json.optJSONObject("REFERENCES")?.let { TransactionReference.fromJSON(it) },
        )
    } catch (e: JSONException) {
        // The original JSONException is kept as the cause.
        throw IOException("Syntax error", e)
    }
}
