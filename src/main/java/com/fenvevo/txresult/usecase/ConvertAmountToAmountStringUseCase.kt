/*
 * Injectable wrapper over LocalMoneyFormatUtils.formatAmount; invoke lets callers use an instance
 * like a function, passing amount and currency through unchanged.
 */
package com.fenvevo.txresult.usecase

import com.fenvevo.base.common.util.LocalMoneyFormatUtils
import java.math.BigDecimal
import javax.inject.Inject

class ConvertAmountToAmountStringUseCase @Inject constructor() {
    operator fun invoke(amount: BigDecimal, currency: String): String {
        return LocalMoneyFormatUtils.formatAmount(amount, currency)
    }
}
