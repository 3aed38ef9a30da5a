/*
 * Keeps each user's custom offline limits as two long entries in a private SharedPreferences file,
 * with the user id appended to each key.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import android.content.Context
import android.content.SharedPreferences
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits

internal class OfflineCustomLimitsStorageImpl(context: Context): OfflineCustomLimitsStorage {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private fun getPerTxAmountLimitKey(userId: String) = "per-tx-amount-limit-$userId"

    private fun getTotalAmountLimitKey(userId: String) = "total-amount-limit-$userId"

    override fun getOfflineCustomLimits(userId: String): OfflinePaymentLimits? {
        // A key that is missing reads back as NO_LIMIT, which is -1.
        val maxTxLimit = prefs.getLong(getPerTxAmountLimitKey(userId), NO_LIMIT)
        val maxTotalAmount = prefs.getLong(getTotalAmountLimitKey(userId), NO_LIMIT)
        val offlinePaymentLimits = OfflinePaymentLimits(maxTxLimit, maxTotalAmount)

        // Returns null unless both values differ from NO_LIMIT, so if only one is stored, the
        // caller gets no limits at all.
        return if(maxTxLimit == NO_LIMIT || maxTotalAmount == NO_LIMIT) null else offlinePaymentLimits
    }

    /**
     * Both keys are removed in one edit, so later reads return null for this user.
     */
    override fun resetOfflineCustomLimits(userId: String) {
        prefs
            .edit()
            .remove(getPerTxAmountLimitKey(userId))
            .remove(getTotalAmountLimitKey(userId))
            .apply()
    }

    override fun setOfflineCustomLimits(userId: String, limits: OfflinePaymentLimits) {
        // Limits that fail validate are dropped without notice, and any values already stored stay
        // as they were.
        if(!limits.validate()) return

        // Both values are written in one editor. apply updates memory at once and writes to disk
        // in the background.
        prefs.edit()
            .putLong(getPerTxAmountLimitKey(userId), limits.maxTransactionAmount)
            .putLong(getTotalAmountLimitKey(userId), limits.maxTotalAmount)
            .apply()
    }
}
