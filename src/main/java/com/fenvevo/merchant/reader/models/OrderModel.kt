/*
 * One shared order, held by the single instance that Instance() returns, since the constructor is
 * private.
 */
package com.fenvevo.merchant.reader.models

import java.math.BigDecimal

/**
 * The order being paid: its amounts and the reference that the backend calls tie to it.
 */
class OrderModel private constructor() {

    var grossAmount: BigDecimal = BigDecimal.ZERO

    var tipAmount: BigDecimal = BigDecimal.ZERO

    /** Set by the caller of a checkout; sent as the transaction id of the backend calls. */
    var clientUniqueTransactionId: String? = null

    fun clearOrderPad() {
        // Clearing sets both amounts back to zero and drops the transaction id, ready for the next
        // order.
        grossAmount = BigDecimal.ZERO
        tipAmount = BigDecimal.ZERO
        clientUniqueTransactionId = null
    }

    companion object {
        private val instance = OrderModel()

        @JvmStatic
        fun Instance(): OrderModel = instance
    }
}
