/*
 * Converts backend refund result codes into RefundFailureReason values and offers JSON helpers
 * that return null instead of throwing, so response handling can branch on null rather than catch
 * exceptions. Every reason is built with the Translations passed in by the caller.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.feature.cardreader.readers.core.Translations

import org.json.JSONException
import org.json.JSONObject

private const val REFUND_RESULT_PARTIAL_NOT_ALLOWED = "#RefundOnlyFullAmoutAllowed"
private const val REFUND_RESULT_TOO_HIGH = "#RefundAmountExceedOriginalAmount"
private const val REFUND_RESULT_INSUFFICIENT_FUNDS = "#RefundInsufficientFunds"
private const val REFUND_RESULT_ALREADY_REFUNDED = "#AlreadyRefunded"
private const val REFUND_RESULT_BLOCKED_BY_ACQUIRER = "#RefundNotApprovedByAcquirer"
private const val REFUND_RESULT_EXPIRED = "#RefundDateExpired"
private const val REFUND_RESULT_FAILED = "#RefundFailed"
private const val REFUND_RESULT_INTERNAL_ERROR = "#RefundUnknownError"
private const val REFUND_RESULT_INVALID_TOKEN = "#InvalidToken"


/**
 * Matching is exact, case-sensitive string equality; the acquirer-block code, the generic failure
 * code and any unrecognised or empty string all map to Failed, so the caller always gets a reason.
 */
internal fun String.toRefundFailureReason(translations: Translations): RefundFailureReason {
    return when (this) {
        REFUND_RESULT_PARTIAL_NOT_ALLOWED -> RefundFailureReason.PartialRefundNotSupported(translations)
        REFUND_RESULT_TOO_HIGH -> RefundFailureReason.AmountTooHigh(translations)
        REFUND_RESULT_INSUFFICIENT_FUNDS -> RefundFailureReason.InsufficientFunds(translations)
        REFUND_RESULT_ALREADY_REFUNDED -> RefundFailureReason.AlreadyRefunded(translations)
        REFUND_RESULT_BLOCKED_BY_ACQUIRER -> RefundFailureReason.Failed(translations)
        REFUND_RESULT_EXPIRED -> RefundFailureReason.RefundExpired(translations)
        REFUND_RESULT_FAILED -> RefundFailureReason.Failed(translations)
        REFUND_RESULT_INTERNAL_ERROR -> RefundFailureReason.TechnicalError(translations)
        REFUND_RESULT_INVALID_TOKEN -> RefundFailureReason.NotAuthorized(translations)
        else -> RefundFailureReason.Failed(translations)
    }
}

/**
 * Text that does not parse as a JSON object, such as an array or plain text, yields null.
 */
internal fun String.toJsonObjectOrNull(): JSONObject? = try {
    JSONObject(this)
} catch (ignored: JSONException) {
    null
}

/**
 * Yields null when the key is absent or its value cannot be read as a boolean by org.json.
 */
internal fun JSONObject.getBooleanOrNull(key: String): Boolean? {
    return try {
        getBoolean(key)
    } catch (ignored: JSONException) {
        null
    }
}
