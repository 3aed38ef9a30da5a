/*
 * Builds the HTTP service for QR-code payments and turns its raw OkHttp responses into typed
 * result values. A caller gets a service from create, which wraps the given client with its own
 * cookie jar and interceptors, then picks a base URL and payment-method label by payment type. The
 * Response extensions map status codes, headers and JSON bodies to sealed result cases, so HTTP
 * error codes become a Success holding a failure case. Failure is used for exceptions raised while
 * parsing a payment body. Further mappers turn a session lookup into retrieve and refund results.
 */
package com.torlatro.sdk.feature.qrc.network

import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.torlatro.sdk.commons.network.InMemoryCookieJar2
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.model.toQrcPayment
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import com.torlatro.sdk.feature.qrc.refund.RetrieveFailureReason
import com.torlatro.sdk.feature.qrc.transaction.QrcSession
import com.torlatro.sdk.feature.qrc.util.getLongOrNull
import com.torlatro.sdk.feature.qrc.util.getStringOrNull
import java.io.IOException
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Derives a client from okHttpClient via newBuilder, adding a fresh InMemoryCookieJar2 and three
 * interceptors, then delegates to the two-argument create. The same id is passed to both the trace
 * and idempotency interceptors. OkHttp runs application interceptors in the order they are added,
 * so the logger runs last and sees the request after the other two have handled it.
 */
internal fun QrcService.Companion.create(qrcPaymentType: QrcPaymentType, id: UUID, okHttpClient: OkHttpClient, log: Log): QrcService {
    val httpClient = okHttpClient.newBuilder()
        .cookieJar(InMemoryCookieJar2())
        .addInterceptor(TraceInterceptor(id))
        .addInterceptor(IdempotencyInterceptor(id))
        .addInterceptor(LoggerInterceptor(log["QrcService"]))
        .build()

    return create(qrcPaymentType, httpClient)
}

/**
 * Resolves two values per payment type, a URL path suffix and an upper-case method label, and
 * passes both to QrcServiceImpl. Klarna throws IllegalArgumentException from the first when, so
 * the second when is never reached for it.
 */
internal fun QrcService.Companion.create(qrcPaymentType: QrcPaymentType, httpClient: OkHttpClient): QrcService {
    val baseUrl = when (qrcPaymentType) {
        QrcPaymentType.PayPal -> "$BASE_URL/paypal"
        QrcPaymentType.Venmo -> "$BASE_URL/venmo"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("QrcService doesn't handle Klarna yet")
    }

    val paymentMethod = when (qrcPaymentType) {
        QrcPaymentType.PayPal -> "PAYPAL"
        QrcPaymentType.Venmo -> "VENMO"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("QrcService doesn't handle Klarna yet")
    }

    return QrcServiceImpl(baseUrl, paymentMethod, httpClient)
}

private const val BASE_URL = "https://qrc_service"
/**
 * Public, unlike BASE_URL, so code outside this file can build refund requests against the same
 * host.
 */
const val REFUND_URL = "$BASE_URL/payments"
/**
 * These values are compared by exact string equality with the "error" field of a 400 refund
 * response in ResponseBody.toRefundFailureReason.
 */
private const val REFUND_RESULT_ALREADY_REFUNDED = "#AlreadyRefunded"
private const val REFUND_RESULT_BLOCKED_BY_ACQUIRER = "#RefundNotApprovedByAcquirer"
private const val REFUND_RESULT_EXPIRED = "#RefundDateExpired"
private const val REFUND_RESULT_FAILED = "#RefundFailed"
private const val REFUND_RESULT_INSUFFICIENT_FUNDS = "#RefundInsufficientFunds"
private const val REFUND_RESULT_INTERNAL_ERROR = "#RefundUnknownError"
private const val REFUND_RESULT_INVALID_TOKEN = "#InvalidToken"
private const val REFUND_RESULT_PARTIAL_NOT_ALLOWED = "#RefundOnlyFullAmoutAllowed"
private const val REFUND_RESULT_TOO_HIGH = "#RefundAmountExceedOriginalAmount"

/**
 * Branch order matters: 403 and 422 are checked before the 400..499 range, so only other 4xx codes
 * become SellerDataError. For example, 409 gives SellerDataError, and 200 or 500 gives
 * BackendError. A 202 without a location header is also treated as BackendError.
 */
internal fun Response.toActivateOrganizationResult(): Result<QrcActivateOrganizationResult, Throwable> =
    when (code) {
        202 -> {
            val location = header("location")
            if (location != null) Success(QrcActivateOrganizationResult.Activating(location)) else Success(QrcActivateOrganizationResult.BackendError)
        }
        403 -> Success(QrcActivateOrganizationResult.FeatureNotEnabled)
        422 -> Success(QrcActivateOrganizationResult.InvalidInputFormat)
        in 400..499 -> Success(QrcActivateOrganizationResult.SellerDataError)
        else -> Success(QrcActivateOrganizationResult.BackendError)
    }

/**
 * Only 201 counts as cancelled. Any other code, including 200 or 204, gives UnknownCode.
 */
internal fun Response.toCancelInStoreSessionResult(): Result<QrcCancelInStoreSessionResult, Throwable> {
    return when (code) {
        201 -> Success(QrcCancelInStoreSessionResult.SessionCancelled)
        403 -> Success(QrcCancelInStoreSessionResult.FeatureNotEnabledOrMissingPermission)
        404 -> Success(QrcCancelInStoreSessionResult.NotFound)
        else -> Success(QrcCancelInStoreSessionResult.UnknownCode)
    }
}

/**
 * 504 lies outside the 4xx range and so needs its own Retry branch. 408 is listed there too, so it
 * is matched before the range check can turn it into SellerDataError.
 */
internal fun Response.toCheckActivationResult(): Result<QrcCheckActivationResult, Throwable> =
    when (code) {
        204 -> Success(QrcCheckActivationResult.Activated)
        403 -> Success(QrcCheckActivationResult.FeatureNotEnabled)
        404 -> Success(QrcCheckActivationResult.NotFound)
        408, 504 -> Success(QrcCheckActivationResult.Retry)
        in 400..499 -> Success(QrcCheckActivationResult.SellerDataError)
        else -> Success(QrcCheckActivationResult.BackendError)
    }

/**
 * On 201, each required piece is checked in turn: the location header, a JSON body,
 * qrcSessionUuid, qrcPayload, amount, and a "rel" object holding wssUrl. The first one that comes
 * back null returns BackendError. A body that is not valid JSON makes the JSONObject constructor
 * throw JSONException here, with no catch in this function.
 */
internal fun Response.toCreateInStoreSessionResult(): Result<QrcCreateInStoreSessionResult, Throwable> {
    return when {
        code == 201 -> {
            val location = header("location") ?: return Success(QrcCreateInStoreSessionResult.BackendError)
            val jsonObject = body?.string()?.let { JSONObject(it) } ?: return Success(QrcCreateInStoreSessionResult.BackendError)
            val qrcSessionUuid = jsonObject.getStringOrNull("qrcSessionUuid") ?: return Success(QrcCreateInStoreSessionResult.BackendError)
            val qrcPayload = jsonObject.getStringOrNull("qrcPayload") ?: return Success(QrcCreateInStoreSessionResult.BackendError)
            val amount = jsonObject.getLongOrNull("amount") ?: return Success(QrcCreateInStoreSessionResult.BackendError)
            val links = jsonObject.optJSONObject("rel") ?: return Success(QrcCreateInStoreSessionResult.BackendError)
            val wssUrl = links.getStringOrNull("wssUrl") ?: return Success(QrcCreateInStoreSessionResult.BackendError)
            Success(QrcCreateInStoreSessionResult.SessionCreated(QrcSession(qrcSessionUuid, qrcPayload, amount, location, wssUrl)))
        }
        code == 403 -> Success(QrcCreateInStoreSessionResult.FeatureNotEnabledOrMissingPermission)
        code == 404 -> Success(QrcCreateInStoreSessionResult.MerchantNotFound)
        code == 409 -> Success(QrcCreateInStoreSessionResult.ActivationNotCompleted)
        // The 422 body is read only here, through toViolations. List.contains needs a
        // developerMessage exactly equal to "BLANK_PRODUCT_NAME"; any other violation, or none,
        // gives InvalidInputFormat.
        code == 422 -> {
            val violations = toViolations()
            when {
                violations.contains("BLANK_PRODUCT_NAME") -> Success(QrcCreateInStoreSessionResult.NoProductName)
                else -> Success(QrcCreateInStoreSessionResult.InvalidInputFormat)
            }
        }
        code in 400..499 -> Success(QrcCreateInStoreSessionResult.SellerDataError)
        else -> Success(QrcCreateInStoreSessionResult.BackendError)
    }
}

/**
 * Anything other than 204 or 409 gives UnknownCode; no range is checked here.
 */
internal fun Response.toGetActivationStateResult(): Result<QrcActivationStateResult, Throwable> =
    when (code) {
        204 -> Success(QrcActivationStateResult.Activated)
        409 -> Success(QrcActivationStateResult.NotActivated)
        else -> Success(QrcActivationStateResult.UnknownCode)
    }

/**
 * runCatching covers reading and parsing the body, so an unreadable body or non-JSON text gives an
 * empty list. A missing "violations" array also gives an empty list. Messages keep the array's
 * order, and entries without a developerMessage are dropped by mapNotNull.
 */
private fun Response.toViolations(): List<String> =
    runCatching { body?.string()?.let { JSONObject(it) } }.getOrNull()
        ?.optJSONArray("violations")?.toJSONObjectList()?.mapNotNull {
            it.getStringOrNull("developerMessage")
        } ?: emptyList()

/**
 * Copies elements by index, in order, using optJSONObject for each one.
 */
private fun JSONArray.toJSONObjectList(): List<JSONObject> =
    mutableListOf<JSONObject>().apply {
        for (i in 0 until length()) {
            add(optJSONObject(i))
        }
    }

/**
 * A 200 needs a body to count as Completed. A 200 with a null body falls through to the else
 * branch and gives BackendError, because 200 is outside 400..499. A payment that fails to parse is
 * returned unchanged as Failure.
 */
internal fun Response.toInStoreSessionResult(): Result<QrcGetInStoreSessionResult, Throwable> =
    when {
        code == 200 && body != null ->
            when (val result = body!!.toQrcPayment()) {
                is Success -> Success(QrcGetInStoreSessionResult.Completed(result.value))
                is Failure -> result
            }
        code == 403 -> Success(QrcGetInStoreSessionResult.FeatureNotEnabledOrMissingPermission)
        code == 404 -> Success(QrcGetInStoreSessionResult.NotFound)
        code in 400..499 -> Success(QrcGetInStoreSessionResult.SellerDataError)
        else -> Success(QrcGetInStoreSessionResult.BackendError)
    }

/**
 * Converts kotlin.Result into the library's Result. runCatching catches failures from reading and
 * parsing the body, and mapCatching catches failures from the JSONObject-to-payment conversion.
 * string() consumes the body, so it can be read only once per response.
 */
fun ResponseBody.toQrcPayment(): Result<QrcPayment, Throwable> {
    val result = runCatching { JSONObject(string()) }
        .mapCatching { it.toQrcPayment() }

    return when {
        result.isSuccess -> Success(result.getOrThrow())
        result.isFailure -> Failure(result.exceptionOrNull()!!)
        else -> Failure(IOException())
    }
}

/**
 * Serializes the object with toString and marks it as UTF-8 JSON for OkHttp.
 */
fun JSONObject.toRequestBody() = toString().toRequestBody("application/json; charset=utf-8".toMediaType())

/**
 * Apart from a payment that fails to parse on 200, every outcome is Success(Failed(reason)). A 400
 * reads its reason from the body, or gives TechnicalError when the body is null. 404 maps to
 * NotFound, and everything else, including a 200 with no body, maps to TechnicalError.
 */
internal fun Response.toRefundPaymentResult(): Result<QrcRefundPaymentResult, Throwable> {
    return when {
        code == 200 && body != null ->
            when (val result = body!!.toQrcPayment()) {
                is Success -> Success(QrcRefundPaymentResult.Completed(result.value))
                is Failure -> result
            }
        code == 400 ->
            when {
                body != null ->
                    Success(QrcRefundPaymentResult.Failed(body!!.toRefundFailureReason()))
                else -> Success(QrcRefundPaymentResult.Failed(RefundFailureReason.TechnicalError))
            }
        code == 404 -> Success(QrcRefundPaymentResult.Failed(RefundFailureReason.NotFound))
        else -> Success(QrcRefundPaymentResult.Failed(RefundFailureReason.TechnicalError))
    }
}

/**
 * get("error") throws when the key is missing, and runCatching turns that into null, which falls
 * to TechnicalError. A non-string value never equals a constant, so it also ends in
 * TechnicalError. Both the blocked-by-acquirer and failed codes map to Failed.
 */
private fun ResponseBody.toRefundFailureReason(): RefundFailureReason =
    when (runCatching { JSONObject(string()).get("error") }.getOrNull()) {
        REFUND_RESULT_ALREADY_REFUNDED -> RefundFailureReason.AlreadyRefunded
        REFUND_RESULT_BLOCKED_BY_ACQUIRER, REFUND_RESULT_FAILED -> RefundFailureReason.Failed
        REFUND_RESULT_EXPIRED -> RefundFailureReason.RefundExpired
        REFUND_RESULT_INSUFFICIENT_FUNDS -> RefundFailureReason.InsufficientFunds
        REFUND_RESULT_INTERNAL_ERROR -> RefundFailureReason.TechnicalError
        REFUND_RESULT_INVALID_TOKEN -> RefundFailureReason.NotAuthorized
        REFUND_RESULT_PARTIAL_NOT_ALLOWED -> RefundFailureReason.PartialRefundNotSupported
        REFUND_RESULT_TOO_HIGH -> RefundFailureReason.AmountTooHigh
        else -> RefundFailureReason.TechnicalError
    }

/**
 * Reshapes a session lookup as a retrieve result. Completed keeps its payment, every other case
 * becomes Failed with a mapped reason, and a Failure passes through as is.
 */
internal fun Result<QrcGetInStoreSessionResult, Throwable>.toQrcRefundPaymentResult(): Result<QrcRetrievePaymentResult, Throwable> =
    when (this) {
        is Success -> {
            when (val result = value) {
                is QrcGetInStoreSessionResult.Completed -> Success(QrcRetrievePaymentResult.Completed(result.payment))
                else -> Success(QrcRetrievePaymentResult.Failed(result.toRetrieveFailureReason()))
            }
        }
        is Failure -> this
    }

/**
 * The only caller shown here calls this for non-Completed cases.
 * FeatureNotEnabledOrMissingPermission and SellerDataError both map to NotAuthorized.
 */
private fun QrcGetInStoreSessionResult.toRetrieveFailureReason(): RetrieveFailureReason =
    when (this) {
        is QrcGetInStoreSessionResult.BackendError -> RetrieveFailureReason.TechnicalError
        is QrcGetInStoreSessionResult.Completed -> throw AssertionError() // should never happen
        is QrcGetInStoreSessionResult.FeatureNotEnabledOrMissingPermission -> RetrieveFailureReason.NotAuthorized
        is QrcGetInStoreSessionResult.NotFound -> RetrieveFailureReason.NotFound
        is QrcGetInStoreSessionResult.SellerDataError -> RetrieveFailureReason.NotAuthorized
    }

/**
 * Maps each retrieve reason to the refund reason of the same name, one to one.
 */
fun RetrieveFailureReason.toRefundFailureReason(): RefundFailureReason =
    when (this) {
        is RetrieveFailureReason.NetworkError -> RefundFailureReason.NetworkError
        is RetrieveFailureReason.NotAuthenticated -> RefundFailureReason.NotAuthenticated
        is RetrieveFailureReason.NotAuthorized -> RefundFailureReason.NotAuthorized
        is RetrieveFailureReason.NotFound -> RefundFailureReason.NotFound
        is RetrieveFailureReason.TechnicalError -> RefundFailureReason.TechnicalError
    }
