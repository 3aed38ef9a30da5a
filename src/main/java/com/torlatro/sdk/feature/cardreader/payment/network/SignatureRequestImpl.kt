/*
 * Builds the JSON body for a signature submission. The constructor writes SDK, location and
 * platform data onto a root object, and chained setters add the reader identifier, protocol state,
 * and either signature points or a skip flag. Reference fields go into a separate object that only
 * build() attaches under "REFERENCES". References set after one build() call therefore appear in
 * the next one.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.putLastLocation
import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class SignatureRequestImpl (appInfo: AppInfo, platformInfo: PlatformInfo, lastLocation: LocationData?): SignatureRequest {

    /**
     * Root object that every setter except localId and reference writes into.
     */
    @JvmField
    val request = JSONObject()
    /**
     * Holds the local id and TransactionReference fields until build() nests them in the root.
     */
    @JvmField
    val references = JSONObject()

    init {
        request.putSdkInfo(appInfo)
        request.putLastLocation(lastLocation)
        request.putPlatformInfo(platformInfo)
    }

    /**
     * "REFERENCES" is put again on every call, replacing the earlier value, so repeated calls
     * reflect the current references.
     */
    override fun build(): String {
        request.put("REFERENCES", references)

        return request.toString()
    }

    override fun identifier(identifier: String): SignatureRequest = apply {
        request.put("READER_IDENTIFIER", identifier)
    }

    override fun localId(id: UUID): SignatureRequest = apply {
        references.put("localUUID", id.toString())
    }

    override fun protocolState(state: String): SignatureRequest = apply {
        // The state is a non-null String, so putOpt always stores it here.
        request.putOpt("EMV_PROTOCOL_STATE", state)
    }

    override fun reference(reference: TransactionReference): SignatureRequest = apply {
        reference.packToObject(references)
    }

    override fun signature(signature: Signature): SignatureRequest = apply {
        // The points go through toJSONArray, so a list of Triples becomes an array of
        // three-element arrays, for example [[1, 2, 3], [4, 5, 6]].
        request.putOpt("SIGNATURE_POINTS", signature.points.toJSONArray())
    }

    override fun skipSignature(): SignatureRequest = apply {
        // Nothing here removes SIGNATURE_POINTS, so a request can carry both keys if both setters
        // are called.
        request.put("SIGNATURE_SKIPPED", true)
    }

    // Nested lists and triples become nested JSON arrays
    fun <T> List<T>.toJSONArray(): JSONArray = fold(JSONArray()) { result, i ->
        when (i) {
            is Triple<*, *, *> -> result.put(i.toList().toJSONArray())
            is List<*> -> result.put(i.toJSONArray())
            else -> result.put(i)
        }
    }
}
