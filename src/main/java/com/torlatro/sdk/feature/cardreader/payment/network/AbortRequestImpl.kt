/*
 * Builds the JSON body of an abort request. The constructor seeds request with SDK, location and
 * platform data. Chained setters add the reader identifier, the reversal reason and the
 * transaction references. build() nests the separate references object under REFERENCES and
 * serialises the result. The setters may run in any order before build(), because references is
 * only attached there.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.putLastLocation
import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.util.UUID
import org.json.JSONObject

class AbortRequestImpl(
    appInfo: AppInfo,
    platformInfo: PlatformInfo,
    lastLocation: LocationData?
) : AbortRequest {

    @JvmField
    val request: JSONObject = JSONObject().apply {
        putSdkInfo(appInfo)
        putLastLocation(lastLocation)
        putPlatformInfo(platformInfo)
    }

    @JvmField
    val references: JSONObject = JSONObject()

    /**
     * Each call puts the same references object again, so values set after an earlier build()
     * appear in the next one.
     */
    override fun build(): String {
        request.put("REFERENCES", references)
        return request.toString()
    }

    override fun identifier(identifier: String): AbortRequest {
        request.putOpt("READER_IDENTIFIER", identifier)
        return this
    }

    override fun localId(id: UUID): AbortRequest {
        references.put("localUUID", id.toString())
        return this
    }

    override fun reason(reason: String): AbortRequest = apply {
        request.putOpt("REVERSAL_REASON", reason)
    }

    override fun reference(reference: TransactionReference): AbortRequest = apply {
        reference.packToObject(references)
    }

}
