/*
 * Converts the decoded transaction config into the TransactionConfig entity, supplying defaults
 * for absent values.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.TransactionConfig

internal class TransactionConfigMapper(private val transactionConfigEntryMapper: TransactionConfigEntryMapper = TransactionConfigEntryMapper()) {
    fun map(from: TransactionConfigShadow): TransactionConfig {
        // Both map levels keep their keys and only entries are mapped; a null outer map becomes
        // empty, a null idle time 0, null readers an empty set.
        return TransactionConfig(
            configByCurrency = from.configByCurrency?.mapValues { (_, value) ->
                value.mapValues { (_, value) -> transactionConfigEntryMapper.map(value) }
            } ?: emptyMap(),
            paymentSessionMaxIdleTimeMs = from.paymentSessionMaxIdleTimeMs ?: 0,
            supportedReaders = from.supportedReaders ?: emptySet()
        )
    }
}
