/*
 * Nullable limits of one kind. The companion delegates its function type to
 * TransactionConfigEntryImpl's constructor, so calling it builds one.
 */
package com.torlatro.android.entities

/**
 * The limits of one kind of transaction in one currency.
 */
interface TransactionConfigEntry {
    val minTransactionAmount: Long?
    val maxTransactionAmount: Long?
    val cardHolderEntryPanRegex: String?

    companion object : (Long?, Long?, String?) -> TransactionConfigEntry by (::TransactionConfigEntryImpl)
}
