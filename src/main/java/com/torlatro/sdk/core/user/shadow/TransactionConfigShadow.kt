/*
 * Mirrors the serialized transaction config: entries are keyed by currency, then by string, under
 * upper-case wire names.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.CurrencyId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * supportedReaders defaults to an empty set only when its key is missing; an explicit null still
 * decodes to null.
 */
@Serializable
internal data class TransactionConfigShadow(
    @SerialName("CONFIG_BY_CURRENCY")
    val configByCurrency: Map<CurrencyId, Map<String, TransactionConfigEntryShadow>>? = null,

    @SerialName("PAYMENT_SESSION_MAX_IDLE_TIME_MS")
    val paymentSessionMaxIdleTimeMs: Long? = null,

    @SerialName("SUPPORTED_READERS")
    val supportedReaders: Set<String>? = emptySet()
)
