/*
 * Builds a JSON request body holding SDK and platform info once at construction; build()
 * serializes that same JSONObject on each call.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONObject

internal class PaymentConfigurationRequestImpl(
    appInfo: AppInfo,
    platformInfo: PlatformInfo,
) : PaymentConfigurationRequest {
    /**
     * The object is filled only here, so every build() call returns the same content unless
     * request is changed elsewhere.
     */
    val request = JSONObject().also {
        it.putSdkInfo(appInfo)
        it.putPlatformInfo(platformInfo)
    }

    override fun build(): String = request.toString()
}
