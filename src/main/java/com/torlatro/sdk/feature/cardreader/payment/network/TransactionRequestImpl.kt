/*
 * Implements the transaction request builder on two JSON objects: a root request and a separate
 * references object. The constructor writes SDK, platform and location data first. Each chained
 * setter then puts its keys, mostly into the root, while gratuity amount, local id and
 * TransactionReference fields go into references. build() nests references under "REFERENCES" and
 * serializes the root, so it belongs after the setters. Calling a setter twice replaces its key,
 * because JSONObject.put overwrites.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.putBuffer
import com.torlatro.sdk.commons.network.putLastLocation
import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.CardType
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Currency
import java.util.UUID

class TransactionRequestImpl(appInfo: AppInfo, platformInfo: PlatformInfo, lastLocation: LocationData?): TransactionRequest {

    /**
     * Root object that is serialized by build().
     */
    @JvmField
    val request = JSONObject()
    /**
     * Nested under "REFERENCES" only when build() runs.
     */
    @JvmField
    val references = JSONObject()

    init {
        request.putSdkInfo(appInfo)
        request.putPlatformInfo(platformInfo)
        request.putLastLocation(lastLocation)
    }

    override fun amount(amount: Long): TransactionRequest = apply {
        // The Long is boxed and never null, so putOpt always stores it.
        request.putOpt("AMOUNT", amount)
    }

    /**
     * References are put again on each call, so a later build() includes references added since
     * the previous one.
     */
    override fun build(): String {
        request.put("REFERENCES", references)

        return request.toString()
    }

    override fun context(context: String): TransactionRequest = apply {
        request.put("CONVERSATION_CONTEXT", context)
    }

    override fun currency(currency: Currency): TransactionRequest = apply {
        // Stores the ISO 4217 code under a lowercase key, for example "EUR" for
        // Currency.getInstance("EUR").
        request.putOpt("currency", currency.currencyCode)
    }

    override fun descriptors(responses: List<ByteArray>): TransactionRequest = apply {
        // The fold joins the arrays in order; [0x01, 0x02] and [0x03] become [0x01, 0x02, 0x03],
        // and an empty list passes an empty array.
        request.putBuffer("DESCRIPTORS_RESPONSE", responses.fold(ByteArray(0)){ result, i -> result + i })
    }

    override fun gratuityAmount(amount: Long): TransactionRequest = apply {
        // Gratuity goes into references, not the root, so it appears only under "REFERENCES".
        references.putOpt("gratuityAmount", amount)
    }

    override fun identifier(identifier: String): TransactionRequest = apply {
        request.put("READER_IDENTIFIER", identifier)
    }

    override fun localId(id: UUID): TransactionRequest = apply {
        // Stored in the standard hyphenated UUID string form.
        references.put("localUUID", id.toString())
    }

    override fun installments(installments: Int, cardType: CardType): TransactionRequest = apply {
        // With 1 no key is written, with 3 NR_INSTALLMENTS is 3, and zero or negative counts are
        // also left out.
        if (installments > 1) {
            request.putOpt("NR_INSTALLMENTS", installments)
        }
        // Any other card type leaves ACCOUNT_TYPE unset, or keeps a value from an earlier call.
        when (cardType) {
            CardType.Debit -> request.put("ACCOUNT_TYPE", "DEBIT")
            CardType.Credit -> request.put("ACCOUNT_TYPE", "CREDIT")
            else -> { /* Do nothing */ }
        }
    }

    override fun paymentProperties(paymentProperties: ReaderPaymentProperties): TransactionRequest = apply {
        // A null or empty tier id writes nothing; only a non-empty value is sent.
        paymentProperties.payeePricingTierId?.takeIf { it.isNotEmpty() }?.let {
            request.put("PAYEE_PRICING_TIER_ID", paymentProperties.payeePricingTierId)
        }
    }

    override fun protocolFeatures(features: List<String>): TransactionRequest = apply {
        // Copies the strings in order; an empty list still yields an empty array.
        val featuresJson =JSONArray()

        for (f in features) {
            featuresJson.put(f)
        }

        // The array is never null, so the key is always written, even when the array is empty.
        request.putOpt("EMV_PROTOCOL_FEATURES", featuresJson)
    }

    override fun protocolState(state: String): TransactionRequest = apply {
        request.putOpt("EMV_PROTOCOL_STATE", state)
    }

    override fun readerConnectionType(type: String): TransactionRequest = apply {
        request.put("READER_CONNECTION_TYPE", type)
    }

    override fun reference(reference: TransactionReference): TransactionRequest = apply {
        reference.packToObject(references)
    }

    override fun responses(responses: List<ByteArray>): TransactionRequest = apply {
        // Uses the list form of putBuffer instead of joining the arrays as descriptors does.
        request.putBuffer("RESPONSE_PAYLOADS", responses)
    }

    @Throws(JSONException::class)
    override fun swipeData(data: ByteArray?): TransactionRequest = apply {
        // A null value leaves the key out.
        data?.let { request.putBuffer("SWIPE_DATA", it) }
    }

    override fun timeZoneOffset(offset: Long): TransactionRequest = apply {
        // Stored as given, with no unit conversion in this class.
        request.put("TRANSACTION_TIME_GMT_OFFSET", offset)
    }
}
