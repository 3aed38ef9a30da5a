/*
 * Declares the gratuity check and a factory for it. Callers pass the tipping type, the entered
 * amount, the bill and the cap, and get back one of four results.
 */
package com.torlatro.sdk.feature.tipping.core

/**
 * Checks an entered gratuity against the bill and the largest tip allowed.
 */
interface GratuityAmountValidator {

    /**
     * [gratuity] is read as [tippingType] says: the total with the tip, the tip alone, or a
     * percentage already turned into money. [maxPercentage] is in whole percent.
     */
    fun validateGratuity(
        tippingType: GratuityRequestType,
        gratuity: Long,
        originalAmount: Long,
        maxPercentage: Long
    ): Result

    enum class Result { Valid, TooLow, TooHigh, Skipped }

    companion object {
        /**
         * Each call makes a new instance.
         */
        fun create(): GratuityAmountValidator = GratuityAmountValidatorImpl()
    }
}
