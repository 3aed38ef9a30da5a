/*
 * Checks the Total gratuity type, where the figure entered is the total including tip. That figure
 * is compared with the bill and a percent cap.
 */
package com.torlatro.sdk.feature.tipping.core

import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator.Result
import org.junit.Assert.assertEquals
import org.junit.Test

class GratuityAmountValidatorTest {
    private val validator = GratuityAmountValidator.create()

    @Test
    fun totalWithTipIsCheckedAgainstTheBillAndTheLimit() {
        val total = GratuityRequestType.Total("1.0.0.0")
        // With a 2000 bill and a 20 % cap, 1999 is below the bill and 0 skips. 2400 is exactly
        // 2000 plus 20 %, so it is valid, and 2401 is over the cap.
        assertEquals(Result.TooLow, validator.validateGratuity(total, 1999, 2000, 20))
        assertEquals(Result.Skipped, validator.validateGratuity(total, 0, 2000, 20))
        assertEquals(Result.Valid, validator.validateGratuity(total, 2400, 2000, 20))
        assertEquals(Result.TooHigh, validator.validateGratuity(total, 2401, 2000, 20))
    }
}
