/*
 * Answers both checks using the OfflinePaymentManager's beta flag, attestation, stored totals and
 * custom limits, together with the given OfflineConfig. checkAccountEligible looks only at the
 * flag and the config. checkAvailability repeats those checks, then runs attestation, capacity and
 * amount checks in a fixed order and returns the first failure it finds.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import com.torlatro.sdk.feature.cardreader.payment.configuration.OfflineConfig
import com.torlatro.sdk.feature.cardreader.payment.configuration.toOfflinePaymentLimits
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.feature.cardreader.payment.offline.attestation.OfflineAttestation

internal class OfflineAvailabilityValidatorImpl(private val offlinePaymentManager: OfflinePaymentManager) : OfflineAvailabilityValidator {

    override fun checkAccountEligible(offlineConfig: OfflineConfig?): OfflineAvailabilityValidator.ApiResult {
        return if (!offlinePaymentManager.isBetaFlagEnabled) {
            OfflineAvailabilityValidator.ApiResult.Failed(OfflineCardFailureReason.NotEligible())
        }
        else if (offlineConfig != null && offlineConfig.isAvailable && offlineConfig.isApprovePolicyValid()) {
            OfflineAvailabilityValidator.ApiResult.Ok
        }
        else {
            OfflineAvailabilityValidator.ApiResult.Failed(OfflineCardFailureReason.NotEligible())
        }
    }

    override fun checkAvailability(amount: Long, offlineConfig: OfflineConfig?): OfflineAvailabilityValidator.ApiResult {
        // The flag is tested before the config, so with the flag off the result is NotEligible
        // even when the config is valid.
        if(!offlinePaymentManager.isBetaFlagEnabled) {
            return OfflineAvailabilityValidator.ApiResult.Failed(OfflineCardFailureReason.NotEligible())
        }
        if (offlineConfig == null || !offlineConfig.isAvailable || !offlineConfig.isApprovePolicyValid()) {
            return OfflineAvailabilityValidator.ApiResult.Failed(OfflineCardFailureReason.NotEligible())
        }

        val attestationResult = offlinePaymentManager.checkAttestation()
        if (attestationResult is OfflineAttestation.Result.Failed) {
            return OfflineAvailabilityValidator.ApiResult.Failed(attestationResult.reason)
        }

        // capacity check
        if (offlinePaymentManager.offlineLimitationsStorage.totalCount + 1 > offlineConfig.storageCountLimit) {
            return OfflineAvailabilityValidator.ApiResult.Failed(OfflineCardFailureReason.OfflineStorageLimitReached())
        }

        // amount check
        val customLimits = offlinePaymentManager.customLimits ?: offlineConfig.toOfflinePaymentLimits()

        // For example, 900 already stored plus 200 against a maximum of 1000 gives 1100 and fails.
        // This check runs before the per-transaction check, so an amount over both limits reports
        // the total limit.
        if (offlinePaymentManager.offlineLimitationsStorage.totalAmount + amount > customLimits.maxTotalAmount) {
            return OfflineAvailabilityValidator.ApiResult.Failed(OfflineCardFailureReason.OfflineAmountLimitReached())
        }

        if (amount > customLimits.maxTransactionAmount) {
            return OfflineAvailabilityValidator.ApiResult.Failed(OfflineCardFailureReason.AmountTooHigh())
        }

        if (amount < offlineConfig.approveAmountMin) {
            return OfflineAvailabilityValidator.ApiResult.Failed(OfflineCardFailureReason.AmountTooLow())
        }

        return OfflineAvailabilityValidator.ApiResult.Ok
    }
}
