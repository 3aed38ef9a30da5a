/*
 * Handles the HTTP answer to a card payment lookup for refunds. Transport failures, HTTP errors
 * and unreadable bodies end in callback.onFailure with a translated reason. A parsed payment is
 * passed to checkCardRefundable together with the same callback, so on that path the final answer
 * comes from the refundable check and not from this class.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.io.IOException

/**
 * Reads the card payment retrieved by its API reference, then asks the backend whether it may be
 * refunded ([checkCardRefundable]).
 */
internal class RetrieveCardPaymentResponseCallback(
    private val referenceId: String,
    private val translations: Translations,
    private val callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>,
    private val payloadParser: Response.Parser<CardPaymentPayload>,
    private val checkCardRefundable: (CardPaymentPayload, RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>) -> Unit,
) : NetworkClient.Callback {

    override fun onFailure(e: IOException?) {
        Log.refundsManager.e("Failed to retrieve card payment", e)
        callback.onFailure(RetrieveCardPaymentFailureReason.NetworkError(translations))
    }

    override fun onResponse(response: NetworkClient.Response) = try {
        if (!response.isSuccessful()) {
            Log.refundsManager.d("App <- Backend [RetrieveCardPayment:$referenceId] http code ${response.getCode()}")
            // Codes 401 to 403 map to NotAuthorized and 404 to NotFound; any other code, such as
            // 500, becomes TechnicalError.
            when (response.getCode()) {
                in 401..403 -> callback.onFailure(RetrieveCardPaymentFailureReason.NotAuthorized(translations))
                404 -> callback.onFailure(RetrieveCardPaymentFailureReason.NotFound(translations))
                else -> callback.onFailure(RetrieveCardPaymentFailureReason.TechnicalError(translations))
            }
        } else {
            // A successful response with no body, or with a body that is not a JSON object, is
            // reported as NetworkError.
            val json = response.body()?.toJsonObjectOrNull()
            if (json == null) {
                callback.onFailure(RetrieveCardPaymentFailureReason.NetworkError(translations))
            } else {
                // An IOException from the parser lands in the catch below and is also reported as
                // NetworkError.
                checkCardRefundable(payloadParser.parse(json), callback)
            }
        }
    } catch (e: IOException) {
        Log.refundsManager.e("Failed to parse card payment", e)
        callback.onFailure(RetrieveCardPaymentFailureReason.NetworkError(translations))
    }
}
