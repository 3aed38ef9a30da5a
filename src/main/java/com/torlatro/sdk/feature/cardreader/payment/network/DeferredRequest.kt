/*
 * Declares a chainable builder for a deferred request body. Each setter records one value and
 * returns a DeferredRequest, so calls can be chained. build() turns the collected values into a
 * JSON string, and referencesString exposes only the nested references part. create() is the entry
 * point and returns a new DeferredRequestImpl, so each request starts empty.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import org.json.JSONException

interface DeferredRequest {

    @Throws(JSONException::class)
    fun build(): String

    @Throws(JSONException::class)
    fun location(lastLocation: LocationData?): DeferredRequest

    @Throws(JSONException::class)
    fun userId(userId: String): DeferredRequest

    @Throws(JSONException::class)
    fun localTransactionId(localTransactionId: String): DeferredRequest

    @Throws(JSONException::class)
    fun referenceNumber(referenceNumber: String): DeferredRequest

    @Throws(JSONException::class)
    fun merchantDeclineReason(declineReason: MerchantDeclineReason): DeferredRequest

    @Throws(JSONException::class)
    fun merchantApproved(approved: Boolean): DeferredRequest

    @Throws(JSONException::class)
    fun amount(amount: Long): DeferredRequest

    @Throws(JSONException::class)
    fun gratuityAmount(amount: Long): DeferredRequest

    @Throws(JSONException::class)
    fun descriptor(descriptors: List<ByteArray>): DeferredRequest

    @Throws(JSONException::class)
    fun event(responses: List<ByteArray>): DeferredRequest

    fun references(reference: TransactionReference): DeferredRequest

    /**
     * This can be read at any time, with or without a call to build().
     */
    val referencesString: String

    companion object {
        fun create(): DeferredRequest = DeferredRequestImpl()
    }
}
