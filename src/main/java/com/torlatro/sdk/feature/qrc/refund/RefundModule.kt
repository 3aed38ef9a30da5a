/*
 * Drives a refund of a QR-code payment as a flow of RefundState values. It first looks the payment
 * up by its reference with a GET, then waits on a caller-held CompletableDeferred, then POSTs the
 * refund amount. Each HTTP call is an OkHttp enqueue bridged into a coroutine by
 * suspendCancellableCoroutine. Each call uses a client derived from the shared http client, with a
 * ReferenceInterceptor added when a reference is given. The lookup base URL is fixed at
 * construction from the payment type, and the flow runs on Dispatchers.IO.
 */
package com.torlatro.sdk.feature.qrc.refund

import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.getOrNull
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.network.QrcRefundPaymentResult
import com.torlatro.sdk.feature.qrc.network.QrcRetrievePaymentResult
import com.torlatro.sdk.feature.qrc.network.ReferenceInterceptor
import com.torlatro.sdk.feature.qrc.network.toInStoreSessionResult
import com.torlatro.sdk.feature.qrc.network.toQrcRefundPaymentResult
import com.torlatro.sdk.feature.qrc.network.toRefundPaymentResult
import com.torlatro.sdk.feature.qrc.network.toRequestBody
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

internal class RefundModule(
    private val http: OkHttpClient,
    qrcPaymentType: QrcPaymentType,
) {
    /**
     * This is chosen once per instance, and Klarna makes the constructor throw
     * IllegalArgumentException, so instances exist only for PayPal and Venmo. Only the lookup
     * request uses this base; the refund URL is built separately.
     */
    private val serviceUrlPlaceholder: String = when (qrcPaymentType) {
        QrcPaymentType.PayPal -> "https://qrc_service/paypal"
        QrcPaymentType.Venmo -> "https://qrc_service/venmo"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("RefundModule doesn't handle Klarna yet")
    }

    /**
     * refundPayment emits these in order: Initial, Retrieving, then Retrieved or RetrieveFailure,
     * and after confirmation Refunding followed by Success or RefundFailure. A collection ends
     * right after any failure state.
     */
    sealed class RefundState {
        object Initial : RefundState()
        object Retrieving : RefundState()
        class Retrieved(val payment: QrcPayment) : RefundState()
        class Refunding(val payment: QrcPayment) : RefundState()
        /**
         * This holds the payment returned by the refund call rather than the retrieved one, the
         * amount that was requested, and the refund reference exactly as passed in, which may be
         * null.
         */
        class Success(
            val payment: QrcPayment,
            val amount: Long,
            val refundReference: String?,
        ) : RefundState()

        class RetrieveFailure(val reason: RetrieveFailureReason) : RefundState()
        class RefundFailure(val reason: RefundFailureReason) : RefundState()
    }

    /**
     * The flow is cold, so nothing runs until it is collected, and each collection repeats the
     * lookup. confirmationHalt is only awaited here and never completed, so the caller must
     * complete it after seeing Retrieved. If it is cancelled, await throws and the flow ends
     * without a refund state.
     */
    fun refundPayment(
        confirmationHalt: CompletableDeferred<*>,
        paymentReference: String,
        refundReference: String?,
        refundType: RefundType,
    ) = flow<RefundState> {
        emit(RefundState.Initial)
        emit(RefundState.Retrieving)
        // retrievePayment returns null when the lookup call fails, and the null branch below turns
        // that into RetrieveFailure with NetworkError.
        val retrievePaymentResponse = retrievePayment(paymentReference)

        when (retrievePaymentResponse) {
            is QrcRetrievePaymentResult.Failed -> {
                emit(RefundState.RetrieveFailure(retrievePaymentResponse.reason))
            }

            is QrcRetrievePaymentResult.Completed -> {
                val payment = retrievePaymentResponse.payment
                emit(RefundState.Retrieved(payment))

                // Suspends until the caller confirms the refund
                confirmationHalt.await()

                // A fresh client is built per refund so the refund-reference interceptor applies
                // only to this call. Without a reference, the client keeps the settings of http.
                val client = http
                    .newBuilder()
                    .apply { if (refundReference != null) addInterceptor(ReferenceInterceptor(refundReference)) }
                    .build()

                emit(RefundState.Refunding(payment))

                // Full refunds the whole amount of the retrieved payment. Partial sends the
                // caller's amount as given, with no check against the payment: Partial(500) posts
                // 500 whatever payment.amount is.
                val refundAmount = when (refundType) {
                    is RefundType.Full -> payment.amount
                    is RefundType.Partial -> refundType.amount
                }

                // There are two layers of outcome. A Failure from the call, such as an IOException
                // from onFailure, becomes NetworkError. A Success can still wrap a Failed result
                // that carries the server's reason.
                when (val refundPaymentResponse = refundPayment(client, payment, refundAmount)) {
                    is Success -> {
                        when (val refundPaymentResult = refundPaymentResponse.value) {
                            is QrcRefundPaymentResult.Completed -> {
                                emit(
                                    RefundState.Success(
                                        payment = refundPaymentResult.payment,
                                        amount = refundAmount,
                                        refundReference = refundReference,
                                    )
                                )
                            }

                            is QrcRefundPaymentResult.Failed -> {
                                emit(RefundState.RefundFailure(refundPaymentResult.reason))
                            }
                        }
                    }

                    is Failure -> {
                        emit(RefundState.RefundFailure(RefundFailureReason.NetworkError))
                    }
                }
            }

            null -> {
                emit(RefundState.RetrieveFailure(RetrieveFailureReason.NetworkError))
            }
        }
    }.flowOn(Dispatchers.IO)

    /**
     * This POSTs a JSON body with a single amount field to the payment's refund endpoint, tagged
     * with Scope.Refund. The continuation resumes from whichever OkHttp callback fires.
     */
    private suspend fun refundPayment(
        client: OkHttpClient,
        payment: QrcPayment,
        amount: Long,
    ): Result<QrcRefundPaymentResult, Throwable> =
        suspendCancellableCoroutine { continuation ->
            val body = JSONObject().apply {
                put("amount", amount)
            }
            val request = Request.Builder()
                .method("POST", body.toRequestBody())
                .tag(Scope::class.java, Scope.Refund)
                .url("https://qrc_service/payments/${payment.uuid}/refund".toHttpUrl())
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // An IOException is returned as a Failure.
                    continuation.resume(Failure(e))
                }

                // Every HTTP response, including error statuses, is handed to
                // toRefundPaymentResult to produce the Result.
                override fun onResponse(call: Call, response: okhttp3.Response) {
                    continuation.resume(response.toRefundPaymentResult())
                }
            })
        }

    /**
     * This can be called outside the flow as well. getOrNull drops the failure detail, so callers
     * see either a result or null.
     */
    suspend fun retrievePayment(
        paymentReference: String,
    ): QrcRetrievePaymentResult? {
        val client = http
            .newBuilder()
            .addInterceptor(ReferenceInterceptor(paymentReference))
            .build()

        return retrievePaymentByReference(paymentReference, client).getOrNull()
    }

    /**
     * This GETs the base URL plus /payment with the query parameter sdkPaymentReference set to the
     * reference, which addQueryParameter encodes.
     */
    private suspend fun retrievePaymentByReference(
        reference: String,
        httpClient: OkHttpClient,
    ): Result<QrcRetrievePaymentResult, Throwable> =
        suspendCancellableCoroutine { continuation ->
            val request = Request.Builder()
                .method("GET", null)
                .url(
                    "$serviceUrlPlaceholder/payment"
                        .toHttpUrl()
                        .newBuilder()
                        .addQueryParameter("sdkPaymentReference", reference)
                        .build(),
                )
                .build()
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resume(Failure(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    // The response goes through toInStoreSessionResult and then
                    // toQrcRefundPaymentResult to yield the Result of QrcRetrievePaymentResult.
                    continuation.resume(response.toInStoreSessionResult().toQrcRefundPaymentResult())
                }
            })
        }
}
