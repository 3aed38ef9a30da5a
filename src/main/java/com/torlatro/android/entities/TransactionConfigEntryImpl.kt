/*
 * Data class behind TransactionConfigEntry, holding two nullable amount bounds and an uncompiled
 * nullable regex string.
 */
package com.torlatro.android.entities

internal data class TransactionConfigEntryImpl(
    override val minTransactionAmount: Long?,
    override val maxTransactionAmount: Long?,
    override val cardHolderEntryPanRegex: String?,
) : TransactionConfigEntry
