/*
 * Holds the payment configuration decoded from a server response: a response code, an account type
 * selection flag, installment options, offline timing limits and a map from reader model to
 * gratuity and offline settings. PaymentConfigurationResponseParserImpl builds it from JSON, and
 * the nested types are immutable holders with no logic.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal class PaymentConfigurationResponse(
    val code: Int,
    val accountTypeSelectionEnabled: Boolean,
    val readersPaymentConfiguration: Map<ReaderModel, ReaderPaymentConfiguration>,
    val installments: InstallmentsConfiguration?,
    val offlineConfiguration: OfflineConfiguration?
) {
    class ReaderPaymentConfiguration(
        val gratuityConfiguration: GratuityConfiguration?,
        val readerOfflineConfiguration: ReaderOfflineConfiguration?
    )

    class InstallmentsConfiguration(val options: IntArray, val minAmount: Int)
    /**
     * The parser fills cacheTTL from MAX_LAST_CONFIG_SECONDS, maxTime from MAX_OFFLINE_SECONDS and
     * retentionTime from RETENTION_SECONDS, all as raw seconds.
     */
    class OfflineConfiguration(val cacheTTL: Long, val maxTime: Long, val retentionTime: Long)

    internal class GratuityConfiguration(
        val isGratuityAvailable: Boolean,
        val style: String,
        val availableStyles: List<GratuityStyle>,
        val currencyExponent: String
    )

    internal class GratuityStyle(
        val style: String,
        val allowCents: Boolean,
        val defaultPercentages: List<Int>?,
        val minimumVersion: String
    )

    /**
     * The defaults describe an unavailable reader with no policies; the parser passes all three
     * values explicitly.
     */
    class ReaderOfflineConfiguration(
        val isAvailable: Boolean = false,
        val storagePolicy: OfflineStoragePolicy? = null,
        val approvePolicy: OfflineApprovePolicy? = null
    )

    class OfflineStoragePolicy(
        val countLimit: Int,
        val amountLimit: Long
    )

    class OfflineApprovePolicy(
        val amountMin: Long,
        val amountMax: Long,
        val tvrMask: String,
        val tsiMask: String,
        val entryModes: List<String>,
        val disallowedAids: List<String>,
        val unexpiredApplication: Boolean
    )
}
