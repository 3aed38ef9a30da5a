/*
 * Declares the builder of the payment configuration request body. create binds it to the app and
 * platform info, and build returns the body as text.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

/**
 * The body of the payment configuration request: the SDK's and the platform's info.
 */
internal interface PaymentConfigurationRequest {
    fun build(): String

    companion object {
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo): PaymentConfigurationRequest =
            PaymentConfigurationRequestImpl(appInfo, platformInfo)
    }
}
