/*
 * Declares a builder for the abort request. Each setter returns an AbortRequest so calls can be
 * chained, and build gives the body as text. create takes the last known location, which may be
 * null.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.util.UUID

/**
 * Builds the request that tells the backend a transaction was aborted on the reader.
 */
interface AbortRequest {
    fun build(): String

    fun identifier(identifier: String): AbortRequest

    fun localId(id: UUID): AbortRequest

    fun reason(reason: String): AbortRequest

    fun reference(reference: TransactionReference): AbortRequest

    companion object {
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo, lastLocation: LocationData?): AbortRequest =
            AbortRequestImpl(appInfo, platformInfo, lastLocation)
    }
}
