/*
 * Builds the data for the transaction success screen from the order returned by
 * OrderModel.Instance() and an optional server-driven Screen, then has TxResultApi create the
 * fragment. create combines the transaction code and id, receipt URLs read from the screen's
 * "receipt_urls" supplemental info, optional cash or tip details, and a total of gross amount plus
 * tip. The helpers do not share one order reference; each calls getOrderModel() again and reads
 * whatever instance it returns at that moment.
 */
package com.fenvevo.merchant.reader.helpers

import logging.Logger
import com.fenvevo.merchant.reader.models.OrderModel
import com.fenvevo.merchant.reader.models.PaymentMethod
import com.fenvevo.merchant.reader.serverdriven.model.Screen
import com.fenvevo.txresult.api.TransactionResultFragment
import com.fenvevo.txresult.api.TxResultApi
import com.fenvevo.txresult.api.model.AdditionalTransactionDetails
import com.fenvevo.txresult.api.model.CashAdditionalTransactionDetails
import com.fenvevo.txresult.api.model.TipAdditionalTransactionDetails
import com.fenvevo.txresult.api.model.TransactionMetaData
import com.fenvevo.txresult.api.model.TransactionSuccessScreenData
import java.math.BigDecimal
import javax.inject.Inject

class TransactionSuccessScreenFactory @Inject constructor(
    private val txResultApi: TxResultApi,
) {
    fun create(screenData: Screen? = null): TransactionResultFragment {
        val orderData = getOrderModel()
        val transactionMetaData = TransactionMetaData(
            transactionCode = orderData.transaction.txCode,
            transactionId = orderData.transactionId,
            receiptUrls = createReceiptUrlMap(screenData = screenData),
        )
        val data = TransactionSuccessScreenData(
            transactionMetaData = transactionMetaData,
            additionalTransactionDetails = createAdditionalTransactionDetails(),
            orderTotalAmount = calculateTotalAmount(),
            currency = getOrderModel().currency,
        )
        return txResultApi.createTransactionSuccessScreen(data)
    }

    /**
     * Yields an empty map if screenData is null or has no "receipt_urls" entry. Otherwise keys and
     * values are turned into strings with toString, so a value of 5 becomes "5" and a null becomes
     * "null".
     */
    private fun createReceiptUrlMap(screenData: Screen?): Map<String, String> {
        return screenData?.getSuppInfo(
            key = "receipt_urls",
            Map::class.java,
        )?.mapKeys { it.key.toString() }
            ?.mapValues { it.value.toString() } ?: emptyMap()
    }

    private fun createCashAdditionalTransactionDetails(): CashAdditionalTransactionDetails {
        val orderTotalAmount = getOrderModel().grossAmount
        // If the order has no given amount, the gross amount is assumed, which makes the change
        // zero.
        val orderGivenAmount = getOrderModel().givenAmount
            ?: orderTotalAmount.also {
                Logger.log("No given amount, assuming gross amount as cash paid")
            }
        // For example, given 20.00 and gross 17.50, the change is 2.50.
        val cashChange = orderGivenAmount.subtract(orderTotalAmount)
        return CashAdditionalTransactionDetails(
            amountGiven = orderGivenAmount,
            cashChange = cashChange,
        )
    }

    private fun createTipAdditionalTransactionDetails(): TipAdditionalTransactionDetails {
        val tipAmount = getOrderModel().totals.tipAmount()
        return TipAdditionalTransactionDetails(
            tipAmount = tipAmount,
        )
    }

    /**
     * Cash is checked first, so a cash order that also has a tip gets only cash details. A
     * non-cash order with a zero tip gets null.
     */
    private fun createAdditionalTransactionDetails(): AdditionalTransactionDetails? {
        return if (getOrderModel().paymentMethod == PaymentMethod.CASH) {
            createCashAdditionalTransactionDetails()
        } else if (getOrderModel().totals.tipAmount() != BigDecimal.ZERO) {
            createTipAdditionalTransactionDetails()
        } else {
            null
        }
    }

    /**
     * The tip is added on top of the gross amount, so gross 17.50 with a tip of 2.00 gives 19.50.
     */
    private fun calculateTotalAmount(): BigDecimal {
        return getOrderModel().grossAmount.add(
            getOrderModel().totals.tipAmount(),
        )
    }

    private fun getOrderModel(): OrderModel {
        return OrderModel.Instance()
    }
}
