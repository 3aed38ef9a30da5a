/*
 * Builds the JSON body of a refund request. The constructor seeds request with SDK, platform and
 * location data. Setters add the card payment UUID, the refund amount and the references. build()
 * nests references under REFERENCES and serialises the result.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.putLastLocation
import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONObject

class RefundRequestImpl(
    appInfo: AppInfo,
    platformInfo: PlatformInfo,
    lastLocation: LocationData?
) : RefundRequest {

    @JvmField
    val request: JSONObject = JSONObject().apply {
        putSdkInfo(appInfo)
        putPlatformInfo(platformInfo)
        putLastLocation(lastLocation)
    }

    @JvmField
    val references: JSONObject = JSONObject()

    override fun cardPaymentUuid(id: String): RefundRequest = apply {
        request.put("CARD_PAYMENT_UUID", id)
    }

    override fun reference(reference: TransactionReference): RefundRequest = apply {
        reference.packToObject(references)
    }

    override fun amount(amount: Long): RefundRequest = apply {
        request.put("REFUND_AMOUNT", amount)
    }

    /**
     * put returns the same JSONObject, so this chain attaches references and serialises request in
     * one expression. Repeated calls put the same object again.
     */
    override fun build(): String = request
            .put("REFERENCES", references)
            .toString()
}
