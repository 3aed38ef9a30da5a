/*
 * Decides whether a requested gratuity is acceptable by converting it to basis points of the
 * original amount according to the request type, then returning the first matching outcome among
 * negative, zero, too low and too high.
 */
package com.torlatro.sdk.feature.tipping.core

class GratuityAmountValidatorImpl : GratuityAmountValidator {

    override fun validateGratuity(
        tippingType: GratuityRequestType,
        gratuity: Long,
        originalAmount: Long,
        maxPercentage: Long
    ): GratuityAmountValidator.Result {
        // Basis points, truncated by integer division: a Total of 1150 on 1000 gives 150 * 10000 /
        // 1000 = 1500, which is 15%. A zero originalAmount throws ArithmeticException here.
        val gratuityPercentageBp = when (tippingType) {
            // Gratuity given as the total amount including the tip
            is GratuityRequestType.Total -> {
                (gratuity - originalAmount) * 10000 / originalAmount
            }
            // Gratuity given as the tip amount only
            is GratuityRequestType.Extra -> {
                gratuity * 10000 / originalAmount
            }
            // Gratuity requested as percentage
            is GratuityRequestType.Percent -> {
                // Calculate based on amount (1 for 100 amount = 1% => 100/10000 => 1%)
                gratuity * 10000 / originalAmount
            }
        }

        val tooHigh = gratuityPercentageBp > maxPercentage * 100
        val tooLow = gratuity < originalAmount && tippingType is GratuityRequestType.Total
        // Order matters: a zero Total is Skipped, not TooLow.
        return when {
            gratuity < 0 -> throw AssertionError("Negative gratuity is not valid")
            gratuity == 0L -> GratuityAmountValidator.Result.Skipped
            tooLow -> GratuityAmountValidator.Result.TooLow
            tooHigh -> GratuityAmountValidator.Result.TooHigh
            else -> GratuityAmountValidator.Result.Valid
        }
    }
}
