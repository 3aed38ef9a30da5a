/*
 * Declares a chained builder for the configuration request body. Each setter returns a
 * ConfigRequest, so calls can be chained before build produces the String.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

interface ConfigRequest {
    fun currency(currency: String): ConfigRequest
    fun protocolState(state: String): ConfigRequest
    fun context(context: String): ConfigRequest
    fun responses(responses: List<ByteArray>): ConfigRequest
    fun serial(serial: String): ConfigRequest
    fun identifier(identifier: String): ConfigRequest
    fun chunkSize(size: Int): ConfigRequest
    fun build(): String

    companion object {
        /**
         * lastLocation may be null when no location is known.
         */
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo, lastLocation: LocationData?): ConfigRequest =
            ConfigRequestImpl(appInfo, platformInfo, lastLocation)
    }
}
