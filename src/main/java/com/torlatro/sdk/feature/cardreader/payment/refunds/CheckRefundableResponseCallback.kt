/*
 * Turns the backend's reply to a refundability check for one card payment into a refunds callback
 * result. A failed HTTP reply is classified by status code. A successful reply must carry a body
 * with a boolean isRefundable field; the result is then a new payload built from the original plus
 * that flag. A transport failure, an empty body, a missing or non-boolean flag, or an IOException
 * while handling the reply all become NetworkError.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.io.IOException

internal class CheckRefundableResponseCallback(
    private val cardPaymentPayload: CardPaymentPayload,
    private val translations: Translations,
    private val callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>,
) : NetworkClient.Callback {
    override fun onFailure(e: IOException?) {
        Log.refundsManager.e("Failed to retrieve card payment", e)
        callback.onFailure(RetrieveCardPaymentFailureReason.NetworkError(translations))
    }

    /**
     * The try covers the whole handler, so an IOException thrown while reading or parsing the body
     * reports NetworkError instead of escaping to the network client.
     */
    override fun onResponse(response: NetworkClient.Response) = try {
        if (!response.isSuccessful()) {
            Log.refundsManager.d("App <- Backend [CheckRefundable:${cardPaymentPayload.transactionId}] http code ${response.getCode()}")
            // For example, 402 lands in 401..403 and becomes NotAuthorized, while 410 or 500
            // becomes TechnicalError.
            when (response.getCode()) {
                in 401..403 -> callback.onFailure(RetrieveCardPaymentFailureReason.NotAuthorized(translations))
                404 -> callback.onFailure(RetrieveCardPaymentFailureReason.NotFound(translations))
                else -> callback.onFailure(RetrieveCardPaymentFailureReason.TechnicalError(translations))
            }
        } else {
            val body = response.body()
            Log.refundsManager.d("App <- Backend [CheckRefundable:${cardPaymentPayload.transactionId}] $body")
            // A 2xx reply with a null or empty body is reported as a network error, not a
            // technical one.
            if (body.isNullOrEmpty()) {
                callback.onFailure(RetrieveCardPaymentFailureReason.NetworkError(translations))
            } else {
                val isRefundable = body.toJsonObjectOrNull()?.getBooleanOrNull("isRefundable")
                if (isRefundable == null) {
                    callback.onFailure(RetrieveCardPaymentFailureReason.NetworkError(translations))
                } else {
                    // The check only sets the refundable flag; all other fields come from the
                    // payload passed in.
                    callback.onSuccess(
                        CardPaymentPayload(
                            cardPaymentPayload,
                            isRefundable
                        )
                    )
                }
            }
        }
    } catch (e: IOException) {
        Log.refundsManager.e("Failed to parse card payment", e)
        callback.onFailure(RetrieveCardPaymentFailureReason.NetworkError(translations))
    }
}
