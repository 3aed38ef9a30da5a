/*
 * Converts a server reader payment configuration into an OfflineConfig, and an OfflineConfig into
 * OfflinePaymentLimits.
 */
@file:JvmName("OfflineConfigKt")

package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * Returns null when the receiver or its offline section is null. A missing storage or approve
 * policy falls back to zero limits, empty masks, empty lists and false.
 */
internal fun PaymentConfigurationResponse.ReaderPaymentConfiguration?.toOfflineConfig(readerModel: ReaderModel): OfflineConfig? =
    this?.readerOfflineConfiguration?.let {
        OfflineConfig(
            readerModel = readerModel,
            isAvailable = it.isAvailable,
            storageCountLimit = it.storagePolicy?.countLimit ?: 0,
            storageAmountLimit = it.storagePolicy?.amountLimit ?: 0,
            approveAmountMin = it.approvePolicy?.amountMin ?: 0,
            approveAmountMax = it.approvePolicy?.amountMax ?: 0,
            tvrMask = it.approvePolicy?.tvrMask ?: "",
            tsiMask = it.approvePolicy?.tsiMask ?: "",
            approveEntryModes = it.approvePolicy?.entryModes ?: emptyList(),
            disallowedAids = it.approvePolicy?.disallowedAids ?: emptyList(),
            unexpiredApplication = it.approvePolicy?.unexpiredApplication ?: false,
        )
    }

/**
 * The per-transaction limit is the approve maximum, and the total limit is the storage amount
 * limit.
 */
internal fun OfflineConfig.toOfflinePaymentLimits(): OfflinePaymentLimits {
    return OfflinePaymentLimits(maxTransactionAmount = approveAmountMax, maxTotalAmount = storageAmountLimit)
}
