package com.fenvevo.merchant.reader

import com.fenvevo.base.common.util.LocalMoneyFormatUtils
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager
import com.fenvevo.merchant.reader.models.OrderModel
import com.fenvevo.merchant.reader.models.Reader
import com.fenvevo.merchant.reader.util.StringUtils

import java.math.BigDecimal

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TipOnCardReaderHelper @Inject constructor(
    private val readerPreferencesManager: ReaderPreferencesManager,
    private val identityModel: IdentityModel,
) {

    var showTipOnDevice = false

    /**
     * This is recomputed on each access, so it follows the current serverCurrencyCode.
     */
    private val decimalPlaces: Int
        get() = LocalMoneyFormatUtils.getDecimalPlaces(identityModel.serverCurrencyCode)

    private fun getRateForPercentage(percentage: String): Int {
        // Percentages come in as strings so that BigDecimal stays exact. For example, 12.34 * 0.10
        // = 1.234, which moves to 123.4 and then truncates to 123 minor units.
        return OrderModel.Instance().grossAmount.multiply(BigDecimal(percentage))
            .movePointRight(decimalPlaces).toInt()
    }

    /**
     * Convenience method to calculate the tip amounts in minor unit
     * for the preset percentages of the gross amount.
     */
    val calculatedRates: IntArray
        get() = intArrayOf(
            getRateForPercentage(TEN_PERCENT_STRING),
            getRateForPercentage(FIFTEEN_PERCENT_STRING),
            getRateForPercentage(TWENTY_PERCENT_STRING)
        )

    /**
     * Return the gross amount in minor unit for the selected currency.
     */
    val totalAmount: Int
        get() =
            OrderModel.Instance().grossAmount.movePointRight(decimalPlaces).toInt()

    /**
     * Returns `true` if the Solo and software version meet the requirements to support Tip On Card.
     */
    fun isTipOnDeviceAvailable(): Boolean {
        if (readerPreferencesManager.getSavedReaderType() != Reader.Type.SOLO) {
            return false
        }

        // This check is reached only once the saved reader type is SOLO.
        if (StringUtils.isLessThanSoftwareVersion(
                SUPPORTED_FROM_SOLO_VERSION,
                readerPreferencesManager.getSavedReaderMainSoftwareVersion()
            )
        ) {
            return false
        }

        // Only currencies with two decimal places are supported
        return decimalPlaces == 2
    }

    /**
     * Sets the customer tip amount.
     *
     * @param tipAmount amount in minor unit
     */
    fun setTipAmount(tipAmount: Int) {
        // This converts minor units to major units, e.g. 150 with 2 decimal places becomes 1.50.
        val exponent: Int = this@TipOnCardReaderHelper.decimalPlaces
        val tipAmount = BigDecimal(tipAmount).movePointLeft(exponent)

        OrderModel.Instance().tipAmount = tipAmount
    }

    /**
     * This is to calculate whether smart tipping should be done:
     * it is when the gross amount is below [SMART_TIPPING_THRESHOLD].
     */
    fun shouldDoSmartTipping(): Boolean {
        // The threshold is in major units and compareTo ignores scale, so 9.99 gives true and both
        // 10 and 10.00 give false.
        return OrderModel.Instance().grossAmount.compareTo(BigDecimal(SMART_TIPPING_THRESHOLD)) < 0
    }

    companion object {
        const val SUPPORTED_FROM_SOLO_VERSION = "3.3.12.1"

        private const val TEN_PERCENT_STRING = "0.10"
        private const val FIFTEEN_PERCENT_STRING = "0.15"
        private const val TWENTY_PERCENT_STRING = "0.20"

        /**
         * This value is in major units of the gross amount, not minor units.
         */
        private const val SMART_TIPPING_THRESHOLD = 10
    }
}
