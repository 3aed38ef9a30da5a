/*
 * Builds the JSON body of a finalize request. The constructor seeds request with SDK, location and
 * platform data, and identifier() adds the reader identifier. localId() and reference() fill the
 * separate references object, which build() nests under REFERENCES. Values from any setter called
 * before build() are included, whatever order the setters ran in.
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

class FinalizeRequestImpl(
    appInfo: AppInfo,
    platformInfo: PlatformInfo,
    lastLocation: LocationData?
) : FinalizeRequest {

    @JvmField
    val request: JSONObject = JSONObject().apply {
        putSdkInfo(appInfo)
        putLastLocation(lastLocation)
        putPlatformInfo(platformInfo)
    }

    @JvmField
    val references: JSONObject = JSONObject()

    override fun reference(reference: TransactionReference): FinalizeRequest = apply {
        reference.packToObject(references)
    }

    override fun build(): String {
        request.put("REFERENCES", references)
        return request.toString()
    }

    override fun identifier(identifier: String): FinalizeRequest {
        request.putOpt("READER_IDENTIFIER", identifier)
        return this
    }

    override fun localId(id: UUID): FinalizeRequest {
        // The UUID is stored in references as UUID text, for example
        // 123e4567-e89b-12d3-a456-426614174000.
        references.put("localUUID", id.toString())
        return this
    }

}
