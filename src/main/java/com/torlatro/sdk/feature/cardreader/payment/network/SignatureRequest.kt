/*
 * Declares a chained builder for the signature step: callers set the identifier, local id,
 * protocol state and reference, then either attach the signature or call skipSignature(), and
 * finish with build() to get the request body as a string.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.util.UUID

/**
 * Builds the request that sends the cardholder's signature, or tells that it was skipped.
 */
interface SignatureRequest {
    fun build(): String

    fun identifier(identifier: String): SignatureRequest

    fun localId(id: UUID): SignatureRequest

    fun protocolState(state: String): SignatureRequest

    fun reference(reference: TransactionReference): SignatureRequest

    fun signature(signature: Signature): SignatureRequest

    fun skipSignature(): SignatureRequest

    companion object {
        /**
         * lastLocation is nullable, so the request can be built before any location is known.
         */
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo, lastLocation: LocationData?): SignatureRequest =
            SignatureRequestImpl(appInfo, platformInfo, lastLocation)
    }
}
