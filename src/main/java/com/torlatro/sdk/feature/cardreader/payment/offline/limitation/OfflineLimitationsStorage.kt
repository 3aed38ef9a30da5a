package com.torlatro.sdk.feature.cardreader.payment.offline.limitation

import android.content.Context

/**
 * Preferences file holding the persisted totals. Renaming it makes every instance start from zero,
 * because values stored under the old name are no longer read.
 */
internal const val PREF_NAME = "Offline-Payment-Limitations"

/**
 * Keys for the running count and amount in the preferences file. Renaming either one drops the
 * stored total on the next start.
 */
internal const val TOTAL_COUNT_KEY = "offline-payment-total-count"
internal const val TOTAL_AMOUNT_KEY = "offline-payment-total-amount"

/**
 * Offline payment limitation tracker.
 *
 * Responsible for tracking offline payment count and accumulate total amount.
 */
interface OfflineLimitationsStorage {
    /**
     * The total count of offline payment.
     */
    val totalCount: Long

    /**
     * The total amount of offline payment.
     */
    val totalAmount: Long

    /**
     * Construct the total count and total amount from offline payment database.
     *
     * @param count how many offline payments the database contains
     * @param amount total amount in the offline payment database
     */
    fun syncWithDatabase(count: Long, amount: Long)

    /**
     * Increment the offline payment count and amount after a payment has been inserted into database.
     */
    fun onTransactionInserted(amount: Long)

    /**
     * Increment the offline payment count after a declined payment has been inserted into database.
     */
    fun onDeclinedTransactionInserted()

    /**
     * Decrement the offline payment count and amount after a payment has been deleted from database.
     */
    fun onTransactionDeleted(amount: Long)

    /**
     * Decrement the offline payment count after a declined payment has been deleted from database.
     */
    fun onDeclinedTransactionDeleted()

    /**
     * Clears all offline payment count and amount.
     */
    fun reset()

    /**
     * The returned implementation loads the persisted totals in its constructor, so both values
     * are usable before any syncWithDatabase call.
     */
    companion object {
        /**
         * Creates a new instance of [OfflineLimitationsStorage].
         *
         * This will automatically synchronize the [totalAmount] and [totalCount] against the values the were last
         * persisted in this functions first [context] parameter.
         */
        fun create(context: Context): OfflineLimitationsStorage = OfflineLimitationsStorageImpl(context)
    }
}
