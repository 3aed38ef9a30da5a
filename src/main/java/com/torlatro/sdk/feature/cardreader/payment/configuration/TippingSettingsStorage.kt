/*
 * Declares per-user storage of tipping settings. Every setting but refund tipping is also kept per
 * reader model, so one user can have different settings on each model. Each getter pairs with the
 * setter of the same setting.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * The merchant's tipping settings per reader model, kept on the device.
 */
interface TippingSettingsStorage {
    fun getCustomPercentages(readerModel: ReaderModel, userUUID: String): List<Int>?

    fun getTippingPercentages(readerModel: ReaderModel, userUUID: String, defaultPercentages: List<Int>?): List<Int>?

    /**
     * 1 for Extra, 2 for Total, 3 for Percent; 0 when none is stored.
     */
    fun getTippingStyle(readerModel: ReaderModel, userUUID: String): Int

    fun isRefundTippingEnabled(userUUID: String): Boolean

    fun isTippingEnabled(readerModel: ReaderModel, userUUID: String): Boolean

    fun setRefundTippingEnabled(userUUID: String, enabled: Boolean)

    fun setTippingEnabled(readerModel: ReaderModel, userUUID: String, enabled: Boolean)

    fun setTippingPercentages(readerModel: ReaderModel, userUUID: String, percentages: List<Int>)

    /**
     * style uses the same numbers getTippingStyle returns, 1 to 3.
     */
    fun setTippingStyle(readerModel: ReaderModel, userUUID: String, style: Int)

    companion object {
        fun create(context: Context): TippingSettingsStorage = TippingSettingsStorageImpl(context)
    }
}
