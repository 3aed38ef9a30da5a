/*
 * Copies min, max and PAN regex unchanged, with no defaults, so nulls pass through to validation.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.TransactionConfigEntry

internal class TransactionConfigEntryMapper {
    fun map(from: TransactionConfigEntryShadow): TransactionConfigEntry =
        TransactionConfigEntry(from.minTransactionAmount, from.maxTransactionAmount, from.cardHolderEntryPanRegex)
}
