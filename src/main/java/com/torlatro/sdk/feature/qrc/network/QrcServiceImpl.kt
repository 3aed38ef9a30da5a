/*
 * Sends QR-code onboarding, payment, refund and lookup requests over OkHttp and reports each
 * outcome through a caller-supplied callback. Every method builds one Request, enqueues it, and
 * maps the outcome in one of two ways: an IOException becomes Failure(e), and any received
 * Response goes to a matching to...Result extension. Callbacks run on OkHttp's dispatcher thread,
 * not the calling thread. The only state shared across calls is the three constructor values,
 * which are never reassigned.
 */
package com.torlatro.sdk.feature.qrc.network

import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import com.torlatro.sdk.feature.qrc.model.toJSONObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Currency

internal class QrcServiceImpl(
    val serviceUrlPlaceholder: String,
    val serviceType: String,
    val httpClient: OkHttpClient
) : QrcService {

    override fun activateOrganization(
        coordinates: QrcCoordinates,
        callback: (Result<QrcActivateOrganizationResult, Throwable>) -> Unit
    ) {
        // putOpt skips the key when the value is null, so a null from coordinates.toJSONObject()
        // leaves "coordinates" out of the body. serviceType is a non-null String, so "type" is
        // always present.
        val activateOrganizationRequestBody = JSONObject().apply {
            putOpt("coordinates", coordinates.toJSONObject())
            putOpt("type", serviceType)
        }

        // Request.Builder.url(String) throws IllegalArgumentException on a malformed URL. That
        // exception is thrown synchronously to the caller, before anything is enqueued, and the
        // callback is never invoked.
        val activateOrganizationRequest = Request.Builder()
            .method("POST", activateOrganizationRequestBody.toRequestBody())
            .url("$serviceUrlPlaceholder/onboarding/onboard/self")
            .build()

        httpClient
            .newCall(activateOrganizationRequest)
            .enqueue(object : Callback {
                // OkHttp calls onFailure only for transport problems such as connection errors,
                // timeouts and cancellation. HTTP error statuses arrive in onResponse, so the
                // converters must handle non-2xx responses themselves.
                override fun onFailure(call: Call, e: IOException) {
                    callback(Failure(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    callback(response.toActivateOrganizationResult())
                }
            })
    }

    override fun cancelInStoreSession(
        id: String,
        callback: (Result<QrcCancelInStoreSessionResult, Throwable>) -> Unit
    ) {
        // The id is inserted into the path unencoded, so id "abc" gives ".../payment/abc". Any '/'
        // inside the id would add extra path segments.
        val cancelInStoreSessionRequest = Request.Builder()
            .method("DELETE", null)
            .url("$serviceUrlPlaceholder/payment/$id")
            .build()

        httpClient
            .newCall(cancelInStoreSessionRequest)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback(Failure(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    callback(response.toCancelInStoreSessionResult())
                }
            })
    }

    override fun checkActivation(
        ack: String,
        callback: (Result<QrcCheckActivationResult, Throwable>) -> Unit
    ) {
        // The ack string is used as the whole URL, so it must be an absolute http or https URL, or
        // url() throws.
        val statusCheckRequest = Request.Builder()
            .method("GET", null)
            .url(ack)
            .build()

        httpClient
            .newCall(statusCheckRequest)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback(Failure(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    callback(response.toCheckActivationResult())
                }
            })
    }

    override fun createInStoreSession(
        checkout: QrcCheckout,
        coordinates: QrcCoordinates,
        currency: Currency,
        callback: (Result<QrcCreateInStoreSessionResult, Throwable>) -> Unit
    ) {
        // The body is the checkout serialized together with the coordinates and currency.
        val createInStoreSessionRequest = Request.Builder()
            .method("POST", checkout.toJSONObject(coordinates, currency).toRequestBody())
            .url("$serviceUrlPlaceholder/payment")
            .build()

        httpClient.newCall(createInStoreSessionRequest)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback(Failure(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    callback(response.toCreateInStoreSessionResult())
                }
            })
    }

    override fun getActivationState(
        organization: String,
        callback: (Result<QrcActivationStateResult, Throwable>) -> Unit
    ) {
        val getActivationStateRequest = Request.Builder()
            .method("GET", null)
            .url("$serviceUrlPlaceholder/onboarding/$organization")
            .build()

        httpClient
            .newCall(getActivationStateRequest)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback(Failure(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    callback(response.toGetActivationStateResult())
                }
            })
    }

    override fun getInStoreSessionResult(
        ack: String,
        callback: (Result<QrcGetInStoreSessionResult, Throwable>) -> Unit
    ) {
        // OkHttp rejects a POST with a null body, so an empty JSON object "{}" is sent instead.
        val getInStoreSessionResultRequest = Request.Builder()
            .method("POST", JSONObject().toRequestBody())
            .url(ack)
            .build()

        httpClient
            .newCall(getInStoreSessionResultRequest)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback(Failure(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    callback(response.toInStoreSessionResult())
                }
            })
    }

    /**
     * The annotation declares JSONException for Java callers because JSONObject.put declares it.
     */
    @Throws(JSONException::class)
    override fun refundPaymentByReference(
        paymentUuid: String,
        amount: Long,
        callback: (Result<QrcRefundPaymentResult, Throwable>) -> Unit
    ) {
        // The Scope.Refund tag can be read by interceptors through request.tag(Scope::class.java).
        // The URL is a fixed literal rather than a path under serviceUrlPlaceholder, and toHttpUrl
        // throws IllegalArgumentException if it cannot be parsed.
        val refundInStoreSessionRequest = Request.Builder()
            .method("POST", JSONObject().apply { put("amount", amount) }.toRequestBody())
            .tag(Scope::class.java, Scope.Refund)
            .url("https://qrc_service/payments/$paymentUuid/refund".toHttpUrl())
            .build()

        httpClient.newCall(refundInStoreSessionRequest)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback(Failure(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    callback(response.toRefundPaymentResult())
                }
            })
    }

    override fun retrievePaymentByReference(
        reference: String,
        callback: (Result<QrcRetrievePaymentResult, Throwable>) -> Unit
    ) {
        // addQueryParameter percent-encodes the reference. For example, "a b" becomes
        // "?sdkPaymentReference=a%20b", so callers pass raw values.
        val getInStoreSessionResultRequest = Request.Builder()
            .method("GET", null)
            .url(
                "$serviceUrlPlaceholder/payment".toHttpUrl().newBuilder()
                    .addQueryParameter("sdkPaymentReference", reference)
                    .build()
            )
            .build()

        httpClient
            .newCall(getInStoreSessionResultRequest)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback(Failure(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    // The response is parsed with the same converter as getInStoreSessionResult.
                    // toQrcRefundPaymentResult then maps that result to the type this callback
                    // expects.
                    callback(response.toInStoreSessionResult().toQrcRefundPaymentResult())
                }
            })
    }
}
