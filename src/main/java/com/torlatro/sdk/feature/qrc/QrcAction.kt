/*
 * Action types for QRC features. QrcPayment and QrcRefund extend QrcAction with what a charge or a
 * refund needs. HttpClientFeature gives a feature its OkHttpClient, and toQrcCheckout turns a bare
 * amount into a one-product checkout.
 */
package com.torlatro.sdk.feature.qrc

import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.features.Action
import java.util.UUID
import okhttp3.OkHttpClient

/**
 * An action of a QRC feature, for the payment method [type].
 */
interface QrcAction : Action {
    val type: QrcPaymentType

    /**
     * Charges [checkout] under the merchant's [reference].
     */
    interface QrcPayment : QrcAction {
        val checkout: QrcCheckout
        /**
         * The checkout's id, kept alongside the checkout itself.
         */
        val checkoutId: UUID
        val reference: String?
        val amount: Long
    }

    /**
     * Refunds [amount] of the payment made under [paymentReference]; an amount below 1 refunds it
     * in full.
     */
    interface QrcRefund : QrcAction {
        val amount: Long
        val paymentReference: String
        /**
         * The refund's own reference, separate from the reference of the payment it refunds.
         */
        val refundReference: String
        val checkoutId: UUID
    }
}

/**
 * A feature whose screens call its backend with [httpClient].
 */
interface HttpClientFeature {
    val httpClient: OkHttpClient
}

/**
 * A checkout of one custom amount.
 */
internal fun Long.toQrcCheckout(): QrcCheckout = QrcCheckout.builder()
    .amount(this)
    .addProduct(
        QrcCheckout.Product.builder()
            .name(CUSTOM_AMOUNT_NAME)
            .unitPrice(this)
            .type(QrcCheckout.Product.TYPE_CUSTOM_AMOUNT)
            .build()
    )
    .build()

/**
 * The name of the single product in toQrcCheckout. For example, 1250 becomes a checkout of 1250
 * holding one custom-amount product priced 1250.
 */
private const val CUSTOM_AMOUNT_NAME = "Custom amount"
