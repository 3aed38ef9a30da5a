/*
 * Decides whether an offline card payment may proceed, with both checks returning ApiResult: Ok,
 * or Failed carrying a reason. The create function returns the implementation built on an
 * OfflinePaymentManager.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import com.torlatro.sdk.feature.cardreader.payment.configuration.OfflineConfig
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason

internal interface OfflineAvailabilityValidator {

    /**
     * Ok is a single object, so callers can test it with either is or ==.
     */
    sealed class ApiResult {
        object Ok : ApiResult()
        class Failed(val reason: OfflineCardFailureReason) : ApiResult()
    }

    fun checkAccountEligible(offlineConfig: OfflineConfig?): ApiResult

    fun checkAvailability(amount: Long, offlineConfig: OfflineConfig?): ApiResult

    companion object {
        fun create(offlinePaymentManager: OfflinePaymentManager): OfflineAvailabilityValidator {
            return OfflineAvailabilityValidatorImpl(offlinePaymentManager)
        }
    }
}
