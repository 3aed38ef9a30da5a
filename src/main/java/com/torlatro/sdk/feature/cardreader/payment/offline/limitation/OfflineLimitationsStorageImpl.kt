/*
 * Keeps a running count and amount of offline payments in two atomic counters, mirrored to a
 * private shared-preferences file under two keys. The constructor loads the last persisted values.
 * Each insert or delete callback adjusts a counter and writes the new total straight back.
 * syncWithDatabase and reset overwrite both totals.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.limitation

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import java.util.concurrent.atomic.AtomicLong

/**
 * Offline payment limitation tracker.
 *
 * Tracks total amount and count of offline payments, and persist the value to shared
 * preferences.
 */
internal class OfflineLimitationsStorageImpl(context: Context) : OfflineLimitationsStorage {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val totalCounter = AtomicLong()
    private val totalAmountValue = AtomicLong()

    override val totalAmount: Long
        get() = totalAmountValue.get()

    override val totalCount: Long
        get() = totalCounter.get()

    /**
     * Missing keys read as 0, so a fresh install starts both totals at zero.
     */
    init {
        totalCounter.set(prefs.getLong(TOTAL_COUNT_KEY, 0))
        totalAmountValue.set(prefs.getLong(TOTAL_AMOUNT_KEY, 0))
    }

    override fun syncWithDatabase(count: Long, amount: Long) {
        totalCounter.set(count)
        syncToSharedPreferences(TOTAL_COUNT_KEY, count)

        totalAmountValue.set(amount)
        syncToSharedPreferences(TOTAL_AMOUNT_KEY, amount)
    }

    override fun onTransactionInserted(amount: Long) {
        accumulateAmount(amount)
        incrementCount()
    }

    /**
     * Declined payments change only the count, never the amount.
     */
    override fun onDeclinedTransactionInserted() = incrementCount()

    override fun onTransactionDeleted(amount: Long) {
        deductAmount(amount)
        decrementCount()
    }

    override fun onDeclinedTransactionDeleted() = decrementCount()

    override fun reset() {
        syncToSharedPreferences(TOTAL_COUNT_KEY, 0)
        syncToSharedPreferences(TOTAL_AMOUNT_KEY, 0)
        totalCounter.set(0)
        totalAmountValue.set(0)
    }

    /**
     * Example: a total of 500 plus 250 becomes 750, both in memory and in preferences.
     */
    fun accumulateAmount(amount: Long) {
        val total = totalAmountValue.addAndGet(amount)
        syncToSharedPreferences(TOTAL_AMOUNT_KEY, total)
    }

    fun deductAmount(amount: Long) {
        val total = totalAmountValue.addAndGet(-amount)
        // Example: deducting 300 from a total of 200 gives -100, which is written to preferences
        // as 0.
        if (total >= 0) {
            syncToSharedPreferences(TOTAL_AMOUNT_KEY, total)
        } else {
            syncToSharedPreferences(TOTAL_AMOUNT_KEY, 0)
        }
    }

    fun incrementCount() {
        val count = totalCounter.incrementAndGet()
        syncToSharedPreferences(TOTAL_COUNT_KEY, count)
    }

    fun decrementCount() {
        val count = totalCounter.decrementAndGet()
        if (count >= 0) {
            syncToSharedPreferences(TOTAL_COUNT_KEY, count)
        } else {
            syncToSharedPreferences(TOTAL_COUNT_KEY, 0)
        }
    }

    /**
     * The androidx edit extension applies the change rather than committing it, so the disk write
     * happens in the background.
     */
    fun syncToSharedPreferences(key: String, value: Long) {
        prefs.edit {
            putLong(key, value)
        }
    }
}
