/*
 * Builds the JSON body of an update request by chaining setters for the context, the reader's
 * responses, the protocol state and the serial, then calling build.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.readers.configuration.ConfigRequestImpl
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

/**
 * Body of a software update request: the reader's responses in a conversation with the backend.
 * Setters return the request so calls chain; build gives the JSON text.
 */
internal interface UpdateRequest {
    fun context(context: String): UpdateRequest
    fun responses(responses: List<ByteArray>): UpdateRequest
    fun protocolState(state: String): UpdateRequest
    fun serial(serial: String): UpdateRequest
    fun build(): String

    companion object Factory {
        /**
         * ConfigRequestImpl builds the request, so update requests and configuration requests
         * share one implementation; lastLocation may be null.
         */
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo, lastLocation: LocationData?): UpdateRequest =
            ConfigRequestImpl(appInfo, platformInfo, lastLocation)
    }
}
