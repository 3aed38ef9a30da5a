/*
 * Collects deferred payment data into two JSON objects. Top-level fields go into request, while
 * gratuity and transaction references go into references, which build() nests under the references
 * key. Reader buffers are joined before they are stored. The location passes through toJSON, so
 * unusable coordinates leave the location key out.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.putBuffer
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import kotlin.math.abs
import org.json.JSONException
import org.json.JSONObject

class DeferredRequestImpl : DeferredRequest {

    @JvmField
    val request: JSONObject = JSONObject()

    @JvmField
    val references: JSONObject = JSONObject()

    @Throws(JSONException::class)
    override fun build(): String {
        // References are attached on every call, so values set after an earlier build() appear in
        // the next one.
        request.put(KEY_OFFLINE_REFERENCES, references)
        return request.toString()
    }

    @Throws(JSONException::class)
    override fun location(lastLocation: LocationData?): DeferredRequest = apply {
        // A null here comes from a null location or from coordinates that toJSON rejects. Putting
        // a null value removes any gpsCoordinates entry instead of writing JSON null.
        request.put(
            KEY_OFFLINE_LOCATION,
            lastLocation?.toJSON()
        )
    }

    @Throws(JSONException::class)
    override fun userId(userId: String): DeferredRequest = apply {
        request.put(KEY_OFFLINE_USER_ID, userId)
    }

    @Throws(JSONException::class)
    override fun localTransactionId(localTransactionId: String): DeferredRequest = apply {
        request.put(KEY_OFFLINE_TRANSACTION_ID, localTransactionId)
    }

    @Throws(JSONException::class)
    override fun referenceNumber(referenceNumber: String): DeferredRequest = apply {
        request.put(KEY_OFFLINE_REFERENCE_NUMBER, referenceNumber)
    }

    @Throws(JSONException::class)
    override fun merchantDeclineReason(declineReason: MerchantDeclineReason): DeferredRequest = apply {
        request.put(KEY_OFFLINE_MERCHANT_DECLINE_REASON, declineReason.name)
    }

    @Throws(JSONException::class)
    override fun merchantApproved(approved: Boolean): DeferredRequest = apply {
        request.put(KEY_OFFLINE_MERCHANT_APPROVED, approved)
    }

    @Throws(JSONException::class)
    override fun amount(amount: Long): DeferredRequest = apply {
        request.put(KEY_OFFLINE_TX_AMOUNT, amount)
    }

    @Throws(JSONException::class)
    override fun gratuityAmount(amount: Long): DeferredRequest = apply {
        // The gratuity is stored inside references, not request, so it appears under the
        // references key after build().
        references.putOpt("gratuityAmount", amount)
    }

    @Throws(JSONException::class)
    override fun descriptor(descriptors: List<ByteArray>): DeferredRequest = apply {
        // The buffers are joined in list order, so [01 02] and [03] become [01 02 03]. An empty
        // list gives an empty array.
        request.putBuffer(KEY_OFFLINE_DESCRIPTOR, descriptors.fold(ByteArray(0)) { acc, item -> acc + item })
    }

    @Throws(JSONException::class)
    override fun event(responses: List<ByteArray>): DeferredRequest = apply {
        request.putBuffer(KEY_OFFLINE_EVENT, responses.fold(ByteArray(0)) { acc, item -> acc + item })
    }

    override val referencesString: String
        get() = references.toString()

    override fun references(reference: TransactionReference): DeferredRequest = apply {
        reference.packToObject(references)
    }

    @Throws(JSONException::class)
    fun LocationData.toJSON(): JSONObject? {
        // && binds before ||, so the 0.0, 0.0 pair is rejected only when both values are zero; for
        // example, latitude 12.5 with longitude 0.0 passes. A latitude of 91 or a longitude of
        // -181 is rejected whatever the other value is.
        return if (longitude == 0.0 && latitude == 0.0 || abs(latitude) > 90 || abs(longitude) > 180) {
            null
        } else {
            JSONObject().apply {
                putOpt(KEY_OFFLINE_LOCATION_LATITUDE, latitude)
                putOpt(KEY_OFFLINE_LOCATION_LONGITUDE, longitude)
                putOpt(KEY_OFFLINE_LOCATION_ACCURACY, accuracy)
            }
        }
    }

}
