/*
 * Checks one transaction's gratuity: create builds the validator, which finds the reader model's
 * gratuity config, lets a GratuityAmountValidator judge the value against the style, the amount
 * and the maximum percentage, and turns the verdict into a Result. Every Result keeps the original
 * info, and the accepted cases also hold the updated TransactionInfo.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

/**
 * Checks the gratuity chosen for a transaction against the tipping style and the maximum
 * percentage of the reader model's gratuity configuration, and gives the transaction with the
 * gratuity added.
 */
internal interface CardGratuityValidator {

    /**
     * [gratuity] is read as the model's style says: the total with the tip (Total), or the tip
     * alone (Extra, Percent).
     */
    fun validateGratuity(info: TransactionInfo, gratuity: Long, model: ReaderModel): Result

    /**
     * Every case keeps the unchanged info as old, so a rejected gratuity still leaves the original
     * transaction at hand.
     */
    sealed class Result {
        class Valid(val old: TransactionInfo, val new: TransactionInfo) : Result()

        /**
         * No gratuity: [new] carries a zero gratuity and the same amount.
         */
        class Skipped(val old: TransactionInfo, val new: TransactionInfo) : Result()
        class TooLow(val old: TransactionInfo, val gratuity: Long) : Result()
        class TooHigh(val old: TransactionInfo, val gratuity: Long) : Result()

        /**
         * The model has no gratuity style configured.
         */
        class Error(val old: TransactionInfo) : Result()
    }

    companion object {
        fun create(amountValidator: GratuityAmountValidator = GratuityAmountValidator.create()): CardGratuityValidator =
            object : CardGratuityValidator {
                override fun validateGratuity(info: TransactionInfo, gratuity: Long, model: ReaderModel): Result {
                    // Takes the first config for this reader model; a null entry gives null on the
                    // left, which never equals the non-null model.
                    val config = info.paymentConfiguration.gratuityConfigs.firstOrNull { it?.readerModel == model }
                    // Error when no config matches or the match has no apiStyle; no other check
                    // runs before this one.
                    val style = config?.apiStyle ?: return Result.Error(info)
                    // A negative gratuity is TooLow without asking the amount validator.
                    if (gratuity < 0) return Result.TooLow(info, gratuity)
                    // maxPercentage is widened to Long for the amount validator.
                    return when (amountValidator.validateGratuity(style, gratuity, info.amount, config.maxPercentage.toLong())) {
                        GratuityAmountValidator.Result.Skipped -> Result.Skipped(info, info.mutate(info.amount, GratuityInfo.Value(0)))
                        GratuityAmountValidator.Result.TooLow -> Result.TooLow(info, gratuity)
                        GratuityAmountValidator.Result.TooHigh -> Result.TooHigh(info, gratuity)
                        GratuityAmountValidator.Result.Valid -> {
                            // For Total the value includes the amount, so an amount of 1000 with a
                            // gratuity of 1200 gives a tip of 200 and a new amount of 1200; for
                            // any other style a gratuity of 200 is the tip itself, giving the same
                            // 1200.
                            val tip = if (style is GratuityRequestType.Total) gratuity - info.amount else gratuity
                            Result.Valid(info, info.mutate(info.amount + tip, GratuityInfo.Value(tip)))
                        }
                    }
                }
            }
    }
}
