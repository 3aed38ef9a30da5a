/*
 * Declares a builder that collects a transaction's identifier, local id and reference through
 * chained setters, each returning the builder, then renders the finalize request body as a string
 * with build(); create is the only factory shown.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.util.UUID

/**
 * Builds the request that tells the backend a transaction is finished on the reader.
 */
interface FinalizeRequest {
    fun build(): String

    fun identifier(identifier: String): FinalizeRequest

    fun localId(id: UUID): FinalizeRequest

    fun reference(reference: TransactionReference): FinalizeRequest

    companion object {
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo, lastLocation: LocationData?): FinalizeRequest =
            FinalizeRequestImpl(appInfo, platformInfo, lastLocation)
    }
}
