/*
 * Groups the data handled for a declined offline transaction in one data class: user config,
 * reference, raw reader events and descriptors, decline reason, amount, platform, both storages,
 * retention in seconds, optional location and payment session id.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.network.MerchantDeclineReason
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.meta.Platform
import java.util.UUID

internal data class DeclinedOfflineTransaction(
    val userConfig: UserConfig?,
    val transactionReference: TransactionReference,
    val readerEvent: List<ByteArray>,
    val descriptors: List<ByteArray>,
    val declineReason: MerchantDeclineReason,
    val amount: Long,
    val platform: Platform,
    val declinedOfflinePaymentStorage: DeclinedOfflinePaymentStorage,
    val offlineLimitationsStorage: OfflineLimitationsStorage,
    val retentionSeconds: Long,
    val location: LocationData?,
    val paymentSessionId: UUID,
)
