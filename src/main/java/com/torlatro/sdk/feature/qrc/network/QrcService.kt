/*
 * Asynchronous calls of the QRC service, each ending in a Result that holds either a value or a
 * Throwable. They cover activating the organization and checking its activation, creating, polling
 * and cancelling an in-store session, and looking up or refunding a payment.
 */
package com.torlatro.sdk.feature.qrc.network

import com.zalsavel.android.core.data.result.Result
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import java.util.Currency

/**
 * The calls of the QRC service. Each answers through its callback, on a thread of the HTTP client.
 */
internal interface QrcService {
    /**
     * Activation sends the place where it happens.
     */
    fun activateOrganization(coordinates: QrcCoordinates, callback: (Result<QrcActivateOrganizationResult, Throwable>) -> Unit)

    fun cancelInStoreSession(id: String, callback: (Result<QrcCancelInStoreSessionResult, Throwable>) -> Unit)

    fun checkActivation(ack: String, callback: (Result<QrcCheckActivationResult, Throwable>) -> Unit)

    /**
     * A session is built from the checkout, its place and its currency.
     */
    fun createInStoreSession(
        checkout: QrcCheckout,
        coordinates: QrcCoordinates,
        currency: Currency,
        callback: (Result<QrcCreateInStoreSessionResult, Throwable>) -> Unit
    )

    fun getActivationState(organization: String, callback: (Result<QrcActivationStateResult, Throwable>) -> Unit)

    fun getInStoreSessionResult(ack: String, callback: (Result<QrcGetInStoreSessionResult, Throwable>) -> Unit)

    /**
     * The payment is identified by paymentUuid, and amount is passed on as given.
     */
    fun refundPaymentByReference(paymentUuid: String, amount: Long, callback: (Result<QrcRefundPaymentResult, Throwable>) -> Unit)

    fun retrievePaymentByReference(reference: String, callback: (Result<QrcRetrievePaymentResult, Throwable>) -> Unit)

    /**
     * Left empty, so it can serve as a receiver for extension factories on QrcService.Companion.
     */
    companion object
}
