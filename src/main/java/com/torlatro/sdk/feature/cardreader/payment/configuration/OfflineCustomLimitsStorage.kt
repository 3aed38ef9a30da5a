/*
 * Declares per-user storage for custom offline payment limits. The companion create returns the
 * SharedPreferences-backed implementation for the given context.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import android.content.Context
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits

interface OfflineCustomLimitsStorage {

    fun setOfflineCustomLimits(userId: String, limits: OfflinePaymentLimits)

    fun getOfflineCustomLimits(userId: String): OfflinePaymentLimits?

    fun resetOfflineCustomLimits(userId: String)

    companion object {
        fun create(context: Context): OfflineCustomLimitsStorage = OfflineCustomLimitsStorageImpl(context)
    }
}
