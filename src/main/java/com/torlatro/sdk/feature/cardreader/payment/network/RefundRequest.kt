/*
 * Declares a chained builder for a refund request: callers set the card payment UUID, the
 * reference and the amount, each setter returning the builder, and call build() last to get the
 * request body as a string.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

/**
 * Builds the request that refunds (part of) a card payment.
 */
interface RefundRequest {
    fun build(): String

    fun cardPaymentUuid(id: String): RefundRequest

    fun reference(reference: TransactionReference): RefundRequest

    fun amount(amount: Long): RefundRequest

    companion object {
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo, lastLocation: LocationData?): RefundRequest =
            RefundRequestImpl(appInfo, platformInfo, lastLocation)
    }
}
