/*
 * Builds the JSON request body sent for reader configuration and software update calls. The
 * constructor fills in SDK, last-location and platform info first. Each setter writes one field
 * into the shared JSONObject and returns this same instance, so calls can be chained. build() and
 * toString() serialize whatever the object holds at that moment.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.network.putBuffer
import com.torlatro.sdk.commons.network.putLastLocation
import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.UpdateRequest
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONObject

internal class ConfigRequestImpl(appInfo: AppInfo, platformInfo: PlatformInfo, lastLocation: LocationData?) :
    ConfigRequest, UpdateRequest {
    /**
     * Mutable and exposed, so setting the same key again overwrites the earlier value.
     */
    val request = JSONObject()

    init {
        request.putSdkInfo(appInfo)
        request.putLastLocation(lastLocation)
        request.putPlatformInfo(platformInfo)
    }

    /**
     * Does not reset the object, so later setter calls show up in the next build().
     */
    override fun build() = request.toString()
    /**
     * Uses put rather than putOpt, so this key is always written with the given size.
     */
    override fun chunkSize(size: Int) = apply {
        request.put("FILE_WRITE_CHUNK_SIZE", size)
    }

    override fun context(context: String) = apply {
        request.put("CONVERSATION_CONTEXT", context)
    }

    override fun currency(currency: String) = apply {
        request.putOpt("currency", currency)
    }

    override fun identifier(identifier: String) = apply {
        request.putOpt("READER_IDENTIFIER", identifier)
    }

    override fun protocolState(state: String) = apply {
        request.putOpt("EMV_PROTOCOL_STATE", state)
    }

    override fun responses(responses: List<ByteArray>) = apply {
        request.putBuffer("RESPONSE_PAYLOADS", responses)
    }

    override fun serial(serial: String) = apply {
        request.putOpt("READER_SERIAL_NUMBER", serial)
    }

    override fun toString(): String {
        return request.toString()
    }
}
