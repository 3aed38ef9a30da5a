/*
 * Turns the refund HTTP response into one success or failure on the wrapped callback. HTTP error
 * codes, and a non-200 status inside a parsed body, map the same way. An empty body, a missing
 * payload, a transport IOException or a parse error becomes NetworkError. A payload that isn't a
 * refund is read again as an error payload, and that payload's own failure reason is reported.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.network.RefundErrorPayloadParser
import com.torlatro.sdk.feature.cardreader.payment.network.toRefundPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason.NetworkError
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason.NotAuthorized
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason.NotFound
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason.TechnicalError
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager.Callback
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.io.IOException

internal class RefundResponseCallback(
    private val refundInfo: RefundInfo,
    private val translations: Translations,
    private val callback: Callback<RefundPayload, RefundFailureReason>,
    private val responseParser: ResponseParser = ResponseParser.create()
) : NetworkClient.Callback {
    override fun onFailure(e: IOException?) {
        Log.refundsManager.e("Failed to perform refund", e)
        callback.onFailure(NetworkError(translations))
    }

    override fun onResponse(response: NetworkClient.Response) {
        // lateinit because the value is set inside the try. Every path that skips the assignment
        // returns before the second try reads it.
        lateinit var responseData: Response

        try {
            if (!response.isSuccessful()) {
                Log.refundsManager.d("App <- Backend [Refund] http code ${response.getCode()}")
                // For example, 401, 402 and 403 give NotAuthorized, 404 gives NotFound, and 500
                // gives TechnicalError.
                when (response.getCode()) {
                    in 401..403 -> callback.onFailure(NotAuthorized(translations))
                    404 -> callback.onFailure(NotFound(translations))
                    else -> callback.onFailure(TechnicalError(translations))
                }
                return
            }

            val body = response.body()
            Log.refundsManager.d("App <- Backend [Refund] $body")
            // A null or empty body is reported as a network problem, not passed to the parser.
            if (body.isNullOrEmpty()) {
                callback.onFailure(NetworkError(translations))
                return
            }

            responseData = responseParser.parse(body)

            // A successful HTTP response can still carry an error status in its parsed body; it is
            // mapped with the same ranges as HTTP codes.
            if (responseData.status != 200) {
                when (responseData.status) {
                    in 401..403 -> callback.onFailure(NotAuthorized(translations))
                    404 -> callback.onFailure(NotFound(translations))
                    else -> callback.onFailure(TechnicalError(translations))
                }
                return
            }

            if (!responseData.hasPayload) {
                callback.onFailure(NetworkError(translations))
                return
            }
        } catch (e: IOException) {
            // An IOException thrown while parsing the body is reported as NetworkError.
            Log.refundsManager.e("Failed to parse card payment", e)
            callback.onFailure(NetworkError(translations))
            return
        }

        try {
            // The original card payment amount is passed into the conversion.
            callback.onSuccess(responseData.toRefundPayload(refundInfo.cardPayment.amount))
        } catch (e: IOException) {
            // The payload is not a refund, so try to read it as an error payload
            @Suppress("TooGenericExceptionCaught")
            try {
                callback.onFailure(RefundErrorPayloadParser().let { responseData.payload(it).error.toRefundFailureReason(translations) })
                return
            } catch (suppressed: IOException) {
                // If the error payload also fails to parse, that failure is attached to the first
                // exception so both appear in the log.
                e.addSuppressed(suppressed)
            }

            Log.refundsManager.e("Failed to parse card payment", e)
            // Reached only when the payload reads neither as a refund nor as an error; the refund
            // is reported as NetworkError.
            callback.onFailure(NetworkError(translations))
        }
    }
}
